/*
 * Manages router-to-location records whose lifetime lies between an enabled and a disabled
 * timestamp; a record counts as valid while its disabled time is after now. Reads filter on that
 * rule, saves of existing records keep the stored enabled time, and disabling stamps the current
 * time instead of deleting. The Mongo template finds the newest device message for a MAC, puts its
 * date and time into the view model, and resolves the router that is active for that message's BLE
 * MAC.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.service;

import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.RouterLocationRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.RouterLocation;
import com.mivono.microservices.kanpod.workstation.domain.DeviceMessage;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.repository.ReactiveMongoRepository;
import org.springframework.stereotype.Service;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class RouterLocationService extends GeneralService<RouterLocation,String>{

    private final RouterLocationRepository routerRepository;
    private final ReactiveMongoTemplate template;


    @Override
    public ReactiveMongoRepository<RouterLocation, String> getReactiveMongoRepository() {
        return routerRepository;
    }

    public Flux<RouterLocation> getAllValidData(){return routerRepository.findAllByDisabledDatetimeAfter(LocalDateTime.now());}

    public Flux<RouterLocation> getAllValidDataByLocationId(String locationId){return routerRepository.findAllByLocationIdAndDisabledDatetimeAfter(locationId, LocalDateTime.now());}

    @Override
    public Mono<Boolean> checkExist(Mono<RouterLocation> mono) {
        // A record counts as existing when a stored one with the same MAC stays enabled past this
        // record's enabled time; for example, a stored router disabled at 12:00 clashes with a new
        // one enabled at 10:00.
        return mono.flatMap(routerLocation -> routerRepository.findOneByMacAddressAndDisabledDatetimeIsAfter(routerLocation.getMacAddress(), routerLocation.getEnabledDatetime()))
                .map(__ -> true)
                .switchIfEmpty(Mono.just(false));
    }

    public Mono<RouterLocation> save(RouterLocation routerLocation){
        if(StringUtils.isEmpty(routerLocation.getId())){
            return routerRepository.save(routerLocation);
        }else {
            // On an update the stored enabled time overwrites the incoming one, so callers cannot
            // move it; an unknown id ends empty and nothing is saved.
            return routerRepository.findById(routerLocation.getId())
                    .map(r -> routerLocation.setEnabledDatetime(r.getEnabledDatetime()))
                    .flatMap(routerRepository::save);
        }
    }
    public Mono<RouterLocation> delete(RouterLocation routerLocation){
        // Emits the passed object once the delete completes, so callers still have the removed
        // data.
        return routerRepository.delete(routerLocation).then(Mono.just(routerLocation));
    }

    public Mono<RouterLocation> disable(RouterLocation routerLocation){
        // Only the argument's id is used; the stored record is reloaded and stamped with the
        // current time.
        return routerRepository.findById(routerLocation.getId())
                .map(r -> r.setDisabledDatetime(LocalDateTime.now()))
                .flatMap(routerRepository::save);
    }

    public Mono<RouterLocation> findById(String id) {
        return routerRepository.findById(id);
    }
    public Mono<Void> deleteAllWithLocationId(String locationId){
        return routerRepository.deleteAllByLocationId(locationId);
    }
    public Mono<RouterLocation> findOneByMacAddressAndDisabledDatetimeIsAfter(String mac){
        return routerRepository.findOneByMacAddressAndDisabledDatetimeIsAfter(mac, LocalDateTime.now());
    }

    public Mono<RouterLocation> getLastWithMacOrderByComingTimeDesc(Model model, String mac) {
        Query query = new Query();
        query.addCriteria(
                Criteria.where("mac").is(mac)
        ).limit(1);
        // Newest message first with a limit of one, so next() yields the latest message for the
        // MAC or nothing.
        query.with(Sort.by(new Sort.Order(Sort.Direction.DESC, "comingTime")));
        return template.find(query, DeviceMessage.class, "message")
            .next()
            .flatMap(message -> {
                DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm");
                // The model is filled only when a message is found; for example, a comingTime of
                // 14:05 gives msgTime 14:05 and msgDate in yyyy-MM-dd form.
                model.addAttribute("msgDate", message.getComingTime().format(dateFormatter));
                model.addAttribute("msgTime", message.getComingTime().format(timeFormatter));
                // The router is looked up by the message's BLE MAC, not by the queried MAC, and
                // must still be valid now.
                return findOneByMacAddressAndDisabledDatetimeIsAfter(message.getBleMac());
            });
    }

}

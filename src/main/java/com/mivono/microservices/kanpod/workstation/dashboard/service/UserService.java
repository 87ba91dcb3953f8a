/*
 * Manages users with an enabled/disabled time window, plus queries that list who is currently at a
 * station. Presence comes from device messages: the template finds the distinct device MACs that a
 * station's BLE MAC heard in the last 30 seconds, and each MAC is matched to users of one role
 * whose window contains now. Saves of existing users keep the stored enabled time, disabling
 * stamps the current time, and deleting needs an id that resolves to a stored user.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.service;

import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.UserRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.User;
import com.mivono.microservices.kanpod.workstation.domain.DeviceMessage;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.data.mongodb.core.ReactiveMongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.repository.ReactiveMongoRepository;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
@Log4j2
public class UserService extends GeneralService<User,String>{

    private final UserRepository userRepository;
    private final ReactiveMongoTemplate template;


    @Override
    public Flux<User> getAll() {
        return userRepository.findAll();
    }

    public Flux<User> getAllValidData(){return userRepository.findAllByDisabledDatetimeAfter(LocalDateTime.now());}

    @Override
    public Mono<Boolean> checkExist(Mono<User> mono) {
        // An existing user is one with the same sn that is still enabled after this user's enabled
        // time.
        return mono.flatMap(user -> userRepository.findOneBySnAndDisabledDatetimeIsAfter(user.getSn(), user.getEnabledDatetime()))
                .map(__ -> true)
                .switchIfEmpty(Mono.just(false));
    }

    public Mono<User> save(User user){
        if(StringUtils.isEmpty(user.getId())){
            return userRepository.save(user);
        }else {
            // The stored enabled time wins over the incoming one; an unknown id ends empty without
            // saving.
            return userRepository.findById(user.getId())
                    .map(u -> user.setEnabledDatetime(u.getEnabledDatetime()))
                    .flatMap(userRepository::save);
        }
    }

    public Mono<Void> deleteUser(Mono<User> userMono){
        // Blank ids and unknown users complete empty; only a user that is found gets deleted.
        return userMono.map(User::getId)
                .filter(id -> !StringUtils.isEmpty(id))
                .flatMap(userRepository::findById)
                .flatMap(e ->
                    userRepository.delete(e)
                );
    }

    public Mono<User> disable(User user){
        return userRepository.findById(user.getId())
                .map(r -> r.setDisabledDatetime(LocalDateTime.now()))
                .flatMap(userRepository::save);
    }

    public Mono<User> getById(String id) {
        return userRepository.findById(id);
    }

    @Override
    public ReactiveMongoRepository<User, String> getReactiveMongoRepository() {
        return userRepository;
    }

    public Flux<User> findUserListInStationByBleMac(String bleMac) {
        LocalDateTime nowTime = LocalDateTime.now();
        // Example: at 10:00:30 only messages with a comingTime from 10:00:00 on count, so a device
        // silent for more than 30 seconds drops out.
        LocalDateTime nowTimeBefore = LocalDateTime.now().minusSeconds(30);
        Query query = new Query();
        query.addCriteria(
                Criteria.where("bleMac").is(bleMac).and("comingTime").gte(nowTimeBefore)
        );
        Flux<String> macFlux = template.findDistinct(query, "mac", DeviceMessage.class, String.class);
        // flatMap runs the per-MAC lookups concurrently, so users arrive in no fixed order; the
        // same now value bounds both ends of the validity window.
        return macFlux.flatMap( mac -> userRepository.findAllByMacAndRoleIsAndEnabledDatetimeBeforeAndDisabledDatetimeAfter(mac, "员工", nowTime, nowTime));
    }
    public Flux<User> findVisiterListInStationByBleMac(String bleMac) {
        LocalDateTime nowTime = LocalDateTime.now();
        LocalDateTime nowTimeBefore = LocalDateTime.now().minusSeconds(30);
        Query query = new Query();
        query.addCriteria(
                        Criteria.where("bleMac").is(bleMac).and("comingTime").gte(nowTimeBefore)
        );
        Flux<String> macFlux = template.findDistinct(query, "mac", DeviceMessage.class, String.class);
        // Same query as the method above, differing only in the role literal that is matched.
        return macFlux.flatMap( mac -> userRepository.findAllByMacAndRoleIsAndEnabledDatetimeBeforeAndDisabledDatetimeAfter(mac, "普通访客",nowTime, nowTime));
    }

}

/*
 * Saves and deletes locations together with their images and, on delete, the router links that
 * point at them. Saving first stores the image through the image service, copies the stored image
 * and its filename onto the location, and then saves the location. Deleting reloads the location
 * by id and then removes the location, its image and all router locations with its id, in that
 * sequence. The repository is also handed to the base class for listing and existence checks.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.service;

import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.LocationRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.Location;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.LocationImage;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
@Log4j2
public class LocationService extends GeneralService<Location,String> {
    private final LocationRepository locationRepository;
    private final LocationImageService locationImageService;
    private final RouterLocationService routerLocationService;


    public Mono<Location> saveCascadingWithLocationImage(Mono<Location> locationMono){
        return locationMono
                .flatMap(e -> locationImageService.save(e.getLocationImage())
                        .map(li -> e.setLocationImage(li).setFilename(li.getFilename())))
                .switchIfEmpty(locationMono)
                .flatMap(locationRepository::save);
    }

    @Transactional()
    public Mono<Void> deleteCascadingWithLocationImage(Mono<Location> locationMono){

        // A blank id or an unknown location makes the whole chain complete empty without deleting
        // anything.
        return locationMono.map(Location::getId)
                .filter(id -> !StringUtils.isEmpty(id))
                .flatMap(locationRepository::findById)
                .flatMap(l -> {
                    LocationImage image = l.getLocationImage();
                    // each delete completes empty, so the next one runs after it
                    return locationRepository.delete(l)
                            .switchIfEmpty(locationImageService.delete(image))
                            .switchIfEmpty(routerLocationService.deleteAllWithLocationId(l.getId()));

                }) ;




    }

    @Override
    public ReactiveMongoRepository<Location, String> getReactiveMongoRepository() {
        return locationRepository;
    }

    public Mono<Location> getById(String id) {
        return locationRepository.findById(id);
    }
}

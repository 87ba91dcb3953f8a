/*
 * Reactive MongoDB repository for locations, adding one lookup by a set of ids.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound;

import com.mivono.microservices.kanpod.workstation.dashboard.domain.Location;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Flux;

public interface LocationRepository extends ReactiveMongoRepository<Location, String> {

    /**
     * Returns the locations whose id is among those the Flux emits; ids with no stored location
     * are simply skipped.
     */
    Flux<Location> findAllByIdIsIn(Flux<String> ids);
}

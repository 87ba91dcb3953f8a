/*
 * Supplies shared reactive lookups for entity services: each subclass hands over its Mongo
 * repository, and the base class uses it to list every entity or to test whether one exists.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.service;

import com.mivono.microservices.kanpod.workstation.domain.BaseEntity;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public abstract class GeneralService <T extends BaseEntity<ID>,ID>{
    public abstract ReactiveMongoRepository<T,ID> getReactiveMongoRepository();

    /**
     * An empty input and an id that is not found both end as false.
     */
    public Mono<Boolean> checkExist(Mono<T> mono){
        return mono.map(BaseEntity::getId)
                .flatMap(getReactiveMongoRepository()::findById)
                .map(__ -> true)
                .switchIfEmpty(Mono.just(false));
    }
    public Flux<T> getAll(){
        return getReactiveMongoRepository().findAll();
    }
}

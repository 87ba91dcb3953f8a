package com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound;

import com.mivono.microservices.kanpod.workstation.dashboard.domain.LocationImage;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

/**
 * Reactive MongoDB repository for location images, offering only the inherited CRUD operations and
 * declaring no finders of its own.
 */
public interface LocationImageRepository extends ReactiveMongoRepository<LocationImage, String> {
}

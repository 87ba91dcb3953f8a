/*
 * Reactive MongoDB access to router placements, where a record counts as active while its
 * disabledDatetime lies after the time passed in.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound;

import com.mivono.microservices.kanpod.workstation.dashboard.domain.RouterLocation;

import java.time.LocalDateTime;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface RouterLocationRepository extends ReactiveMongoRepository<RouterLocation, String> {

    Flux<RouterLocation> findAllByDisabledDatetimeAfter(LocalDateTime time);

    Flux<RouterLocation> findAllByLocationIdAndDisabledDatetimeAfter(String locationId, LocalDateTime time);

    /**
     * Returns a Mono, so at most one active record per macAddress is expected.
     */
    Mono<RouterLocation> findOneByMacAddressAndDisabledDatetimeIsAfter(String macAddress, LocalDateTime time);

    /**
     * Removes every record of the location, whether active or disabled.
     */
    Mono<Void> deleteAllByLocationId(String locationId);

    /**
     * Active at a moment means enabled strictly before enabledBefore and disabled strictly after
     * disabledAfter; both bounds are exclusive.
     */
    Flux<RouterLocation> findAllByLocationIdAndEnabledDatetimeBeforeAndDisabledDatetimeAfter(String locationId, LocalDateTime enabledBefore, LocalDateTime disabledAfter);
}

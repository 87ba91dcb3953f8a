/*
 * Reactive MongoDB access to users, where each finder keeps only records whose disabledDatetime is
 * after a given time or whose validity window covers one.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound;

import com.mivono.microservices.kanpod.workstation.dashboard.domain.User;

import java.time.LocalDateTime;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface UserRepository extends ReactiveMongoRepository<User, String> {

    Flux<User> findAllByDisabledDatetimeAfter(LocalDateTime time);

    /**
     * Returns a Mono, so at most one active user per sn is expected.
     */
    Mono<User> findOneBySnAndDisabledDatetimeIsAfter(String sn, LocalDateTime time);

    /**
     * Picks users by beacon mac and exact role string, valid at a moment: enabled strictly before
     * enabledBefore and disabled strictly after disabledAfter.
     */
    Flux<User> findAllByMacAndRoleIsAndEnabledDatetimeBeforeAndDisabledDatetimeAfter(String mac, String role, LocalDateTime enabledBefore, LocalDateTime disabledAfter);

    Flux<User> findAllBySnAndEnabledDatetimeBeforeAndDisabledDatetimeAfter(String sn, LocalDateTime enabledBefore, LocalDateTime disabledAfter);

    /**
     * Same validity window with no other filter, giving every user valid at that moment.
     */
    Flux<User> findAllByEnabledDatetimeBeforeAndDisabledDatetimeAfter(LocalDateTime enabledBefore, LocalDateTime disabledAfter);
}

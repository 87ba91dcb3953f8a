/*
 * Reactive MongoDB repository for daily in/out records, with one finder that Spring Data derives
 * from its method name.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound;

import com.mivono.microservices.kanpod.workstation.dashboard.domain.DailyReport;

import java.time.LocalDateTime;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Flux;

public interface DailyReportRepository extends ReactiveMongoRepository<DailyReport, String> {

    /**
     * Matches mac exactly, inTime at or after inTimeFrom and outTime strictly before
     * outTimeBefore, sorted by inTime ascending, so the end bound is exclusive.
     */
    Flux<DailyReport> findAllByMacIsAndInTimeGreaterThanEqualAndOutTimeLessThanOrderByInTimeAsc(String mac, LocalDateTime inTimeFrom, LocalDateTime outTimeBefore);
}

/*
 * Produces a per-router timeline of message activity: for each router at the requested location
 * and each beacon MAC of the requested sn, it counts device messages in 15-minute buckets over the
 * report window. Each row is labelled with the router's description. Users and routers are
 * selected as in the heatmap report, by overlap of their enabled/disabled span with the window.
 * The rows are streamed rather than collected into a list.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.service.report;

import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.RouterLocationRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.UserRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.RouterLocation;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.User;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.report.ReportCriteriaDTO;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.report.TimelineDTO;
import com.mivono.microservices.kanpod.workstation.dashboard.util.Utils;
import com.mivono.microservices.kanpod.workstation.domain.DeviceMessage;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Fields;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.aggregation.ProjectionOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import static org.springframework.data.mongodb.core.aggregation.Aggregation.group;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.match;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.newAggregation;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.project;
import static org.springframework.data.mongodb.core.aggregation.ConvertOperators.valueOf;
import static org.springframework.data.mongodb.core.aggregation.Fields.field;

@Service
@AllArgsConstructor
public class TimelineReportService {
    private final ReactiveMongoTemplate template;
    private final RouterLocationRepository routerLocationRepository;
    private final UserRepository userRepository;

    public Flux<TimelineDTO> getTimelineInfo(ReportCriteriaDTO dto) {
        LocalDateTime startLocalDateTime = Utils.fromTimestamp(dto.getStartTimestamp());
        LocalDateTime endLocalDateTime = Utils.fromTimestamp(dto.getEndTimestamp());

        Mono<List<String>> qualifiedBeaconMacAddress = userRepository.findAllBySnAndEnabledDatetimeBeforeAndDisabledDatetimeAfter(dto.getSn(), endLocalDateTime, startLocalDateTime)
                .map(User::getMac).collectList();
        // Routers qualify the same way, by overlap of their enabled span with the window; if none
        // qualify, the result is an empty Flux.
        Flux<RouterLocation> qualifiedRouters = routerLocationRepository.findAllByLocationIdAndEnabledDatetimeBeforeAndDisabledDatetimeAfter(dto.getLocationId(), endLocalDateTime, startLocalDateTime);

        // Each router is paired with the beacon MAC list. That Mono is cold, so the user query
        // re-runs per router, and rows from different routers interleave in the output.
        return qualifiedRouters
                .flatMap(router -> Mono.just(router).zipWith(qualifiedBeaconMacAddress))
                .flatMap(tuple2 -> {
                    // bucket message timestamps into 15-minute intervals
                    ProjectionOperation timestampProjection = project(Fields.from(field("mac", "mac"), field("bleMac", "bleMac"), field("comingTime", "comingTime"))).and(valueOf("comingTime").convertToLong()).as("timestamp");
                    // Each $project stage keeps only the fields it lists, so every stage re-lists
                    // the earlier ones it still needs. comingTime converted to long is
                    // milliseconds since the epoch, and the remainder is its offset into the
                    // current 900000 ms bucket.
                    ProjectionOperation remainderProjection = project(Fields.from(field("mac", "mac"), field("bleMac", "bleMac"), field("timestamp", "timestamp"))).and("timestamp").mod(15 * 60 * 1000).as("remainder");
                    // Subtracting the remainder floors the time to the bucket start: 1,000,000 ms
                    // gives remainder 100,000 and interval 900,000. Buckets are aligned to the
                    // epoch, not to the window start.
                    ProjectionOperation intervalProjection = project(Fields.from(field("mac", "mac"), field("bleMac", "bleMac"), field("timestamp", "timestamp"), field("remainder", "remainder"))).and("timestamp").minus("remainder").as("interval");
                    // This gives one output row per beacon MAC and bucket; buckets with no
                    // messages produce no row.
                    GroupOperation group = group("mac", "interval").count().as("count");
                    Criteria criteria = Criteria.where("bleMac").is(tuple2.getT1().getMacAddress())
                            .and("mac").in(tuple2.getT2())
                            .and("comingTime").gte(startLocalDateTime).lte(endLocalDateTime);
                    // The match stage runs first, so the projections only touch this router's
                    // messages from qualifying beacons inside the inclusive window.
                    return template.aggregate(newAggregation(match(criteria), timestampProjection, remainderProjection, intervalProjection, group), DeviceMessage.class, TimelineDTO.class)
                            .map(result -> result.setRouterLocationName(tuple2.getT1().getDescription()));
                });

    }
}

/*
 * Builds the data for a location heatmap: for each router placed at the requested location during
 * the report window, it counts the device messages that router reported per beacon MAC of the
 * requested sn. Each count is tagged with the router's description and x/y position, and the rows
 * are returned together with the location's image as Base64. Users and routers are both picked by
 * whether their enabled/disabled span overlaps the window, and the user MAC list feeds the message
 * filter for every router.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.service.report;

import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.LocationRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.RouterLocationRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.UserRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.RouterLocation;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.User;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.report.HeatmapDTO;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.report.HeatmapTableDTO;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.report.ReportCriteriaDTO;
import com.mivono.microservices.kanpod.workstation.dashboard.util.Utils;
import com.mivono.microservices.kanpod.workstation.domain.DeviceMessage;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import static org.springframework.data.mongodb.core.aggregation.Aggregation.group;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.match;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.newAggregation;

@Service
@AllArgsConstructor
public class HeatmapReportService {
    private final static Logger log = LogManager.getLogger(HeatmapReportService.class);
    private final ReactiveMongoTemplate template;
    private final LocationRepository locationRepository;
    private final RouterLocationRepository routerLocationRepository;
    private final UserRepository userRepository;

    /**
     * The result is empty, not an error, when no location has the given id, because zipWith emits
     * nothing if either side is empty. An empty router set still gives a heatmap, with an empty
     * table list.
     */
    public Mono<HeatmapDTO> getHeatmapInfo(ReportCriteriaDTO dto) {
        LocalDateTime startLocalDateTime = Utils.fromTimestamp(dto.getStartTimestamp());
        LocalDateTime endLocalDateTime = Utils.fromTimestamp(dto.getEndTimestamp());

        // Per the derived-query name, a user qualifies when enabled before the window end and
        // disabled after its start, so its active span overlaps the window. This Mono is cold, so
        // it is subscribed, and the query run, once per router below.
        Mono<List<String>> qualifiedBeaconMacAddress = userRepository.findAllBySnAndEnabledDatetimeBeforeAndDisabledDatetimeAfter(dto.getSn(), endLocalDateTime, startLocalDateTime)
                .map(User::getMac)
                .collectList();

        Flux<RouterLocation> qualifiedRouters = routerLocationRepository.findAllByLocationIdAndEnabledDatetimeBeforeAndDisabledDatetimeAfter(dto.getLocationId(), endLocalDateTime, startLocalDateTime);

        Mono<List<HeatmapTableDTO>> messageCounts = qualifiedRouters
                .flatMap(router -> Mono.just(router).zipWith(qualifiedBeaconMacAddress))
                .flatMap(tuple2 -> {
                    // Start and end are both inclusive. An empty MAC list makes the in clause
                    // match nothing, so that router contributes no rows.
                    Criteria criteria = Criteria.where("bleMac").is(tuple2.getT1().getMacAddress())
                            .and("mac").in(tuple2.getT2())
                            .and("comingTime").gte(startLocalDateTime).lte(endLocalDateTime);
                    // Grouping by mac yields one count per beacon for this router, so the table
                    // has one row per router and beacon pair that has messages. Rows from
                    // different routers can arrive in any order because flatMap interleaves them.
                    return template.aggregate(newAggregation(match(criteria), group("mac").count().as("count")
                            ), DeviceMessage.class, HeatmapTableDTO.class)
                            .map(result -> result.setLocationName(tuple2.getT1().getDescription())
                                    .setX(tuple2.getT1().getX())
                                    .setY(tuple2.getT1().getY()));
                })
                .collectList();

        return locationRepository.findById(dto.getLocationId())
                .zipWith(messageCounts)
                .map(tuple2 -> new HeatmapDTO()
                        .setBase64EncodedImage(tuple2.getT1()
                                .getLocationImage()
                                .parseBinaryAvatarToBase64Encode()
                                .getBase64EncodedImage())
                        .setTables(tuple2.getT2())
                );
    }
}

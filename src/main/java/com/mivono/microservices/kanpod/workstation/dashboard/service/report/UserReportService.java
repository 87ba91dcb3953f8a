/*
 * Reports stored daily report records for every user active in the requested window, either one
 * row per record or one row per user and day. Both paths widen the window to whole minutes, select
 * users whose enabled span overlaps it, and clip the window to each user's own enabled span. They
 * then fetch that user's records and merge user fields and record fields into a UserReportDTO.
 * Only the per-day path aggregates, taking each day's earliest in-time and latest out-time.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.service.report;

import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.DailyReportRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.UserRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.DailyReport;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.User;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.report.ReportCriteriaDTO;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.report.UserReportDTO;
import com.mivono.microservices.kanpod.workstation.dashboard.util.Utils;

import java.time.LocalDateTime;
import java.util.TimeZone;

import lombok.AllArgsConstructor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

import static org.springframework.data.mongodb.core.aggregation.Aggregation.group;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.match;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.newAggregation;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.project;

@Service
@AllArgsConstructor
public class UserReportService {
    private final static Logger log = LogManager.getLogger(UserReportService.class);
    private final ReactiveMongoTemplate template;
    private final UserRepository userRepository;
    private final DailyReportRepository dailyReportRepository;


    public Flux<UserReportDTO> getUserReportInfo(ReportCriteriaDTO dto) {
        return getUserReportDTOFlux(dto, TimeZone.getDefault().getID());
    }

    private Flux<UserReportDTO> getUserReportDTOFlux(ReportCriteriaDTO dto, String timeZoneId) {
        // Timestamps are treated as milliseconds: the start is floored to its minute, and the end
        // is floored and then pushed one minute on, so the end minute is fully included. For
        // example, start 125,500 becomes 120,000 and end 125,500 becomes 180,000.
        LocalDateTime startLocalDateTime = Utils.fromTimestamp((dto.getStartTimestamp() / (60 * 1000)) * 60 * 1000);
        LocalDateTime endLocalDateTime = Utils.fromTimestamp((dto.getEndTimestamp() / (60 * 1000)) * 60 * 1000 + 60 * 1000);
        // Unlike the heatmap and timeline reports, this is not filtered by sn or location; every
        // user whose enabled span overlaps the widened window is taken.
        Flux<User> qualifiedUser = userRepository.findAllByEnabledDatetimeBeforeAndDisabledDatetimeAfter(endLocalDateTime, startLocalDateTime);
        return qualifiedUser
                .flatMap(user -> {
                    // The query range is the intersection of the window and the user's enabled
                    // span: the later of the two starts and the earlier of the two ends.
                    LocalDateTime messageStartTime = user.getEnabledDatetime().compareTo(startLocalDateTime) > 0 ? user.getEnabledDatetime() : startLocalDateTime;
                    LocalDateTime messageEndTime = user.getDisabledDatetime().compareTo(endLocalDateTime) > 0 ? endLocalDateTime : user.getDisabledDatetime();

                    // A record is included when it starts at or after the clipped start and ends
                    // strictly before the clipped end. Records are ascending by inTime within each
                    // user, but different users' streams interleave.
                    return dailyReportRepository.findAllByMacIsAndInTimeGreaterThanEqualAndOutTimeLessThanOrderByInTimeAsc(user.getMac(), messageStartTime, messageEndTime)
                            .map(m -> new UserReportDTO()
                                    .fromUserValue(user)
                                    .fromDailyReport(m));
                });
    }

    public Flux<UserReportDTO> getUserReportInfoGroupByDay(ReportCriteriaDTO dto) {
        return getUserReportGroupByDayDTOFlux(dto, TimeZone.getDefault().getID());
    }

    private Flux<UserReportDTO> getUserReportGroupByDayDTOFlux(ReportCriteriaDTO dto, String timeZoneId) {
        LocalDateTime startLocalDateTime = Utils.fromTimestamp((dto.getStartTimestamp() / (60 * 1000)) * 60 * 1000);
        LocalDateTime endLocalDateTime = Utils.fromTimestamp((dto.getEndTimestamp() / (60 * 1000)) * 60 * 1000 + 60 * 1000);
        Flux<User> qualifiedUser = userRepository.findAllByEnabledDatetimeBeforeAndDisabledDatetimeAfter(endLocalDateTime, startLocalDateTime);
        return qualifiedUser
                .flatMap(user -> {
                    LocalDateTime messageStartTime = user.getEnabledDatetime().compareTo(startLocalDateTime) > 0 ? user.getEnabledDatetime() : startLocalDateTime;
                    LocalDateTime messageEndTime = user.getDisabledDatetime().compareTo(endLocalDateTime) > 0 ? endLocalDateTime : user.getDisabledDatetime();
                    // Here outTime uses lte, so a record ending exactly at the clipped end is
                    // included, unlike in the per-record path.
                    Criteria criteria = Criteria.where("inTime").gte(messageStartTime)
                            .and("outTime").lte(messageEndTime)
                            .and("mac").is(user.getMac());

                    // The day key is taken from outTime, so a record crossing midnight counts
                    // towards the day it ended. $dateToString with no timezone formats in UTC.
                    Aggregation agg = newAggregation(match(criteria),
                            project()
                                    .and("mac").as("mac")
                                    .and("inTime").as("inTime")
                                    .and("outTime").as("outTime")
                                    .and("outTime").dateAsFormattedString("%Y-%m-%d").as("date"),
                            group("mac", "date").min("inTime").as("inTime").max("outTime").as("outTime"));

                    // Grouping by mac and date collapses a day's records into one: records
                    // 09:00–12:00 and 13:00–17:00 on the same date come back as inTime 09:00 and
                    // outTime 17:00.
                    return template.aggregate(agg, "dailyReport", DailyReport.class)
                            .map(m -> new UserReportDTO()
                                    .fromUserValue(user)
                                    .fromDailyReport(m));
                });
    }
}

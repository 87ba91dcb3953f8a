/*
 * Integration tests for the four reports, run against device messages and daily reports inserted
 * by hand around one fixed day. Before each test, location L1 gets two routers, L2 gets one, and
 * two users with beacons BB:01 and BB:02 are created, all enabled ten days earlier. Each report is
 * posted as JSON criteria for user S1 and location L1, and the HTML answer is checked as plain
 * text.
 */
package com.mivono.microservices.kanpod.workstation.dashboard;

import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.LocationRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.RouterLocationRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.UserRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.DailyReport;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.Location;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.LocationImage;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.RouterLocation;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.User;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.report.ReportCriteriaDTO;
import com.mivono.microservices.kanpod.workstation.domain.DeviceMessage;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

class ReportJobsTest extends ApplicationTestBase {

    /**
     * Midnight of the fixed test day; messages and reports are placed at hours on it or on the
     * days after.
     */
    private static final LocalDateTime DAY = LocalDateTime.of(2026, 1, 5, 0, 0);

    @Autowired
    private LocationRepository locationRepository;

    @Autowired
    private RouterLocationRepository routerLocationRepository;

    @Autowired
    private UserRepository userRepository;

    /**
     * Uses the default zone, as Utils.fromTimestamp does, so converting back gives the same local
     * time.
     */
    private static long millis(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static ReportCriteriaDTO criteria(LocalDateTime start, LocalDateTime end) {
        // Always user S1 at location L1; only the time range varies between tests.
        return new ReportCriteriaDTO().setStartTimestamp(millis(start)).setEndTimestamp(millis(end)).setSn("S1").setLocationId("L1");
    }

    /**
     * Inserts one message on the test day at the given hour and minute.
     */
    private void message(String mac, String bleMac, int hour, int minute) {
        template.insert(new DeviceMessage().setMac(mac).setBleMac(bleMac).setComingTime(DAY.withHour(hour).withMinute(minute))).block();
    }

    private void dailyReport(int day, int inHour, int outHour) {
        // Inserts a record for BB:01, Alice's beacon, on the given day after the test day, running
        // from inHour to outHour.
        template.insert(new DailyReport().setMac("BB:01").setInTime(DAY.plusDays(day).withHour(inHour)).setOutTime(DAY.plusDays(day).withHour(outHour))).block();
    }

    @BeforeEach
    void usersAndRouters() {
        // Ten days back, so users and routers are already enabled at every time the tests query.
        LocalDateTime before = DAY.minusDays(10);
        locationRepository.save(new Location().setId("L1").setLocationImage(new LocationImage().setAvatar(new byte[]{1, 2}))).block();
        routerLocationRepository.save(new RouterLocation().setLocationId("L1").setMacAddress("AA:01").setDescription("Door").setX(1).setY(2).setEnabledDatetime(before)).block();
        routerLocationRepository.save(new RouterLocation().setLocationId("L1").setMacAddress("AA:02").setDescription("Window").setX(3).setY(4).setEnabledDatetime(before)).block();
        // A router of another location, which the L1 reports must leave out.
        routerLocationRepository.save(new RouterLocation().setLocationId("L2").setMacAddress("AA:03").setDescription("Elsewhere").setEnabledDatetime(before)).block();
        userRepository.save(new User().setSn("S1").setName("Alice").setMac("BB:01").setEnabledDatetime(before)).block();
        // A second user, whose messages must not appear in S1's reports.
        userRepository.save(new User().setSn("S2").setName("Bob").setMac("BB:02").setEnabledDatetime(before)).block();
    }

    @Test
    void heatmapCountsTheUsersMessagesPerRouterOfTheLocation() {
        // Inside 09:00 to 11:00 BB:01 has two messages at AA:01 and one at AA:02; AA:03 belongs to
        // L2, BB:02 is another user, and 12:00 is after the range.
        message("BB:01", "AA:01", 9, 1);
        message("BB:01", "AA:01", 9, 40);
        message("BB:01", "AA:02", 10, 0);
        message("BB:01", "AA:03", 10, 0);
        message("BB:02", "AA:01", 10, 0);
        message("BB:01", "AA:01", 12, 0);

        String text = postJsonForText("/heatmap-report", criteria(DAY.withHour(9), DAY.withHour(11)));

        // Rows read description, x, y, beacon, count: Door at (1, 2) has 2 and Window at (3, 4)
        // has 1.
        assertThat(text).contains("Door 1 2 BB:01 2", "Window 3 4 BB:01 1").doesNotContain("Elsewhere", "BB:02");
        // The GET page offers L1 as a location choice.
        assertThat(get("/heatmap-report")).contains("<option value=\"L1\"");
    }

    @Test
    void timelineCountsMessagesInBucketsOfFifteenMinutes() {
        // 09:01 and 09:14 fall in the 09:00 bucket, 09:15 starts the next one, and 09:44 lands in
        // the 09:30 bucket.
        message("BB:01", "AA:01", 9, 1);
        message("BB:01", "AA:01", 9, 14);
        message("BB:01", "AA:01", 9, 15);
        message("BB:01", "AA:01", 9, 44);

        String text = postJsonForText("/timeline-report", criteria(DAY.withHour(9), DAY.withHour(11)));

        // Each row reads beacon, bucket start, router description and count: 2, 1 and 1.
        assertThat(text).contains("BB:01 2026-01-05 09:00 Door 2", "BB:01 2026-01-05 09:15 Door 1", "BB:01 2026-01-05 09:30 Door 1");
    }

    @Test
    void userReportListsEachDailyReportOfEachUser() {
        // Two records on day 0 and one on day 3; the range from the test day to two days later
        // excludes day 3.
        dailyReport(0, 8, 10);
        dailyReport(0, 13, 17);
        dailyReport(3, 8, 17);

        String text = postJsonForText("/user-report", criteria(DAY, DAY.plusDays(2)));

        // Each record is its own row with Alice's sn, name and mac; day 3's record is absent.
        assertThat(text).contains("S1 Alice BB:01 2026-01-05T08:00 2026-01-05T10:00", "S1 Alice BB:01 2026-01-05T13:00 2026-01-05T17:00")
                        .doesNotContain("2026-01-08");
    }

    @Test
    void userReportByDayTakesTheFirstInAndTheLastOutOfEachDay() {
        // Day 0 has 08 to 10 and 13 to 17, day 1 has 09 to 12.
        dailyReport(0, 8, 10);
        dailyReport(0, 13, 17);
        dailyReport(1, 9, 12);

        String text = postJsonForText("/user-report-groupByDay", criteria(DAY, DAY.plusDays(2)));

        // Day 0 collapses to its earliest in, 08:00, and latest out, 17:00, so neither 10:00 nor
        // 13:00 appears; day 1's single record stays as it is.
        assertThat(text).contains("S1 Alice BB:01 2026-01-05T08:00 2026-01-05T17:00", "S1 Alice BB:01 2026-01-06T09:00 2026-01-06T12:00")
                        .doesNotContain("T10:00", "T13:00");
    }
}

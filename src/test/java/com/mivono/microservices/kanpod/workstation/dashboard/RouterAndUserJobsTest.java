/*
 * Integration tests for router placements and users: saving, editing and deleting through forms,
 * existence checks and list pages, the current-location page of a beacon, and the JSON lists of
 * users seen at a router. Data is set up through the repositories and the template, and results
 * are checked over HTTP and through the repositories.
 */
package com.mivono.microservices.kanpod.workstation.dashboard;

import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.LocationRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.RouterLocationRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.UserRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.Location;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.LocationImage;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.RouterLocation;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.User;
import com.mivono.microservices.kanpod.workstation.dashboard.service.RouterLocationService;
import com.mivono.microservices.kanpod.workstation.domain.DeviceMessage;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.ExtendedModelMap;

import static org.assertj.core.api.Assertions.assertThat;

class RouterAndUserJobsTest extends ApplicationTestBase {

    @Autowired
    private LocationRepository locationRepository;

    @Autowired
    private RouterLocationRepository routerLocationRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private RouterLocationService routerLocationService;

    private void message(String mac, String bleMac, LocalDateTime comingTime) {
        template.insert(new DeviceMessage().setMac(mac).setBleMac(bleMac).setComingTime(comingTime)).block();
    }

    @Test
    void routerIsSavedModifiedAndDisabled() {
        // Location L1 exists before its router is posted.
        locationRepository.save(new Location().setId("L1").setLocationImage(new LocationImage())).block();
        // A saved router redirects to the router page of the location named by locationId.
        postForm("/router-location/save", "locationId", "L1", "macAddress", "AA:01", "description", "Door", "x", "10", "y", "20")
                .expectStatus().is3xxRedirection().expectHeader().valueEquals("Location", "/router-locations/L1");
        // single() also checks that exactly one record was stored.
        RouterLocation saved = routerLocationRepository.findAll().single().block();
        // The MAC of a saved router now counts as existing.
        assertThat(get("/router-location/exist/AA:01")).isEqualTo("true");
        // A router in L2, to show that the L1 page lists only L1's routers.
        routerLocationRepository.save(new RouterLocation().setLocationId("L2").setMacAddress("AA:09")).block();
        assertThat(get("/router-locations/L1")).contains("AA:01").doesNotContain("AA:09");

        // Sending the stored id edits that record: the new description appears and the old one is
        // gone from the page.
        postForm("/router-location/save", "id", saved.getId(), "locationId", "L1", "macAddress", "AA:01", "description", "Window", "x", "11", "y", "21")
                .expectStatus().is3xxRedirection();
        assertThat(get("/router-locations/L1")).contains("<td>Window</td>").doesNotContain("Door");
        // The edit keeps the original enabledDatetime instead of the construction-time value a new
        // RouterLocation would carry.
        assertThat(routerLocationRepository.findById(saved.getId()).block().getEnabledDatetime()).isEqualTo(saved.getEnabledDatetime());

        // After delete the MAC no longer counts as existing and drops out of the location's list.
        postForm("/router-location/delete", "id", saved.getId(), "locationId", "L1").expectStatus().is3xxRedirection();
        assertThat(get("/router-location/exist/AA:01")).isEqualTo("false");
        assertThat(get("/router-locations/L1")).doesNotContain("AA:01");
    }

    @Test
    void userIsSavedAndDisabled() {
        // The role string is sent as it is later shown, and "true" binds to the boolean enabled.
        postForm("/user/save", "sn", "S1", "name", "Alice", "mac", "BB:01", "role", "员工", "enabled", "true")
                .expectStatus().is3xxRedirection();
        // single() also checks that exactly one user was stored.
        User saved = userRepository.findAll().single().block();
        assertThat(saved.isEnabled()).isTrue();
        assertThat(get("/user/exist/S1")).isEqualTo("true");
        assertThat(get("/user")).contains("<td>Alice</td>", "<td>员工</td>");

        // Deleting by id makes the sn count as absent and removes the name from the user page.
        postForm("/user/delete", "id", saved.getId()).expectStatus().is3xxRedirection();
        assertThat(get("/user/exist/S1")).isEqualTo("false");
        assertThat(get("/user")).doesNotContain("Alice");
    }

    @Test
    void nowLocationShowsTheRouterOfTheLastMessage() {
        // The image bytes {1, 2} are expected on the page as the Base64 text AQI=.
        locationRepository.save(new Location().setId("L1").setLocationImage(new LocationImage().setAvatar(new byte[]{1, 2}))).block();
        routerLocationRepository.save(new RouterLocation().setLocationId("L1").setMacAddress("AA:01").setDescription("Door").setX(3).setY(4)).block();
        routerLocationRepository.save(new RouterLocation().setLocationId("L1").setMacAddress("AA:02").setDescription("Window")).block();
        // AA:02 at 09:00, then AA:01 at 09:30: the later message decides, so the page names Door
        // with its coordinates and the 09:30 time.
        message("BB:01", "AA:02", LocalDateTime.of(2026, 1, 5, 9, 0));
        message("BB:01", "AA:01", LocalDateTime.of(2026, 1, 5, 9, 30));

        assertThat(get("/user/nowLocation/BB:01")).contains("Door (x 3, y 4)", "2026-01-05 09:30", "base64,AQI=");
        // a beacon with no messages yet finds no router, and no error
        assertThat(routerLocationService.getLastWithMacOrderByComingTimeDesc(new ExtendedModelMap(), "BB:09").blockOptional()).isEmpty();
    }

    @Test
    void stationListsGiveUsersOfRecentMessagesByRole() {
        // Message times are relative to now: sightings 5 seconds old count at a router, and the
        // assertions show a 60-second-old one does not.
        LocalDateTime now = LocalDateTime.now();
        // S1 and S3 share one role value; S2 has the other.
        userRepository.save(new User().setSn("S1").setMac("BB:01").setRole("员工").setEnabledDatetime(now.minusDays(1))).block();
        userRepository.save(new User().setSn("S2").setMac("BB:02").setRole("普通访客").setEnabledDatetime(now.minusDays(1))).block();
        userRepository.save(new User().setSn("S3").setMac("BB:03").setRole("员工").setEnabledDatetime(now.minusDays(1))).block();
        // BB:01 and BB:02 were seen at AA:01 5 seconds ago; BB:03 was at AA:01 60 seconds ago and
        // at AA:02 since.
        message("BB:01", "AA:01", now.minusSeconds(5));
        message("BB:02", "AA:01", now.minusSeconds(5));
        message("BB:03", "AA:01", now.minusSeconds(60));
        message("BB:03", "AA:02", now.minusSeconds(5));

        // Only S1 is listed for AA:01: S2 has the other role, and S3's sighting there is the older
        // one while its latest is at AA:02.
        client.get().uri("/api/user/userListInStation/AA:01").exchange().expectStatus().isOk()
              .expectBody().jsonPath("$.length()").isEqualTo(1).jsonPath("$[0].sn").isEqualTo("S1");
        // The visitor list gives only S2, the user with the other role.
        client.get().uri("/api/user/visiterListInStation/AA:01").exchange().expectStatus().isOk()
              .expectBody().jsonPath("$.length()").isEqualTo(1).jsonPath("$[0].sn").isEqualTo("S2");
    }
}

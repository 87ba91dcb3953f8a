/*
 * Integration tests for the three spreadsheet uploads: locations, routers of a location and users.
 * Each builds a two-row XLSX in memory and uploads it twice, checking that the first upload saves
 * both rows, that the second reports both keys as already stored and saves nothing, and that
 * exactly two records of that kind are stored afterwards.
 */
package com.mivono.microservices.kanpod.workstation.dashboard;

import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.LocationRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.RouterLocationRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.UserRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.Location;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.LocationImage;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.RouterLocation;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.web.reactive.function.BodyInserters;

import reactor.core.publisher.Mono;

import static org.assertj.core.api.Assertions.assertThat;

class UploadJobsTest extends ApplicationTestBase {

    @Autowired
    private LocationRepository locationRepository;

    @Autowired
    private RouterLocationRepository routerLocationRepository;

    @Autowired
    private UserRepository userRepository;

    // a header row and the given rows; numbers become numeric cells
    private static byte[] workbook(Object[]... rows) throws IOException {
        // try-with-resources closes workbook and stream after the bytes are taken, so write must
        // come before toByteArray inside the block.
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Row 0 is the header, so data rows start at index 1.
            wb.createSheet().createRow(0).createCell(0).setCellValue("header");
            for (int r = 0; r < rows.length; r++) {
                Row row = wb.getSheetAt(0).createRow(r + 1);
                for (int c = 0; c < rows[r].length; c++) {
                    // Integers become numeric cells and every other value is cast to String, so
                    // any other type throws ClassCastException.
                    if (rows[r][c] instanceof Integer) {
                        row.createCell(c).setCellValue((Integer) rows[r][c]);
                    } else {
                        row.createCell(c).setCellValue((String) rows[r][c]);
                    }
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    // uploads the file twice: the first saves both rows, the second names both keys and saves nothing; gives the second page
    private String uploadTwice(String uri, byte[] file, String locationId, Mono<Long> storedCount, String duplicates) {
        MultipartBodyBuilder form = new MultipartBodyBuilder();
        // The file part is given a filename so it is sent as a file.
        form.part("filePart", file).filename("data.xlsx");
        // Only router uploads send a locationId.
        if (locationId != null) {
            form.part("locationId", locationId);
        }
        // The same form is posted twice, so the second request carries identical rows.
        String first = client.post().uri(uri).body(BodyInserters.fromMultipartData(form.build())).exchange()
                             .expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
        assertThat(first).contains("Saved: 2");
        String second = client.post().uri(uri).body(BodyInserters.fromMultipartData(form.build())).exchange()
                              .expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
        // Duplicate keys are listed comma-separated in row order, such as L1,L2.
        assertThat(second).contains("Already stored: " + duplicates).doesNotContain("Saved");
        // storedCount is a cold Mono subscribed only here, after both uploads, so it counts the
        // final state.
        assertThat(storedCount.block()).isEqualTo(2);
        return second;
    }

    @Test
    void locationUpload() throws IOException {
        uploadTwice("/location/upload", workbook(new Object[]{"L1", "Hall", "public"}, new Object[]{"L2", "Lab", "office"}),
                    null, locationRepository.count(), "L1,L2");
        // An uploaded location still gets an image record with an id, shown here for L2.
        assertThat(locationRepository.findById("L2").block().getLocationImage().getId()).isNotNull();
    }

    @Test
    void routerUpload() throws IOException {
        // L1 receives the uploaded routers; the L2 router AA:09 must be neither counted as a
        // duplicate nor shown.
        locationRepository.save(new Location().setId("L1").setLocationImage(new LocationImage())).block();
        routerLocationRepository.save(new RouterLocation().setLocationId("L2").setMacAddress("AA:09")).block();
        // Count minus one leaves out the L2 router, so 2 means each uploaded row was stored once.
        assertThat(uploadTwice("/router-location/upload", workbook(new Object[]{"AA:01", "Door", 10, 20}, new Object[]{"AA:02", "Window", 30, 40}),
                    "L1", routerLocationRepository.count().map(n -> n - 1), "AA:01,AA:02")).contains("AA:02").doesNotContain("AA:09");
        // The L1 page lists the uploaded MAC with its numeric x coordinate.
        assertThat(get("/router-locations/L1")).contains("<td>AA:02</td>", "<td>30</td>");
    }

    @Test
    void userUpload() throws IOException {
        // The first sn is the numeric cell 1001, reported and stored as the text 1001; the fifth
        // column's values differ between the two rows.
        uploadTwice("/user/upload", workbook(new Object[]{1001, "Alice", "BB:01", "员工", "激活", "dev"}, new Object[]{"S2", "Bob", "BB:02", "普通访客", "停用", "guest"}),
                    null, userRepository.count(), "1001,S2");
        // Only 1001 ends up enabled, so the first row's status value enables a user and the
        // second's does not.
        assertThat(userRepository.findAll().filter(User::isEnabled).map(User::getSn).collectList().block()).containsExactly("1001");
    }
}

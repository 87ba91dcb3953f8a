/*
 * Integration tests for location pages: saving a location with an uploaded image through a
 * multipart form, listing it as JSON and as HTML, checking existence, keeping the stored image
 * when the form is resent without a file, and deleting the location together with its image and
 * router placements. Each test starts from an empty database and creates location L1 through the
 * save helper.
 */
package com.mivono.microservices.kanpod.workstation.dashboard;

import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.LocationImageRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.LocationRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.RouterLocationRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.Location;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.RouterLocation;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.web.reactive.function.BodyInserters;

import static org.assertj.core.api.Assertions.assertThat;

class LocationJobsTest extends ApplicationTestBase {

    /**
     * Fixed bytes that are only compared after their round trip through the form and the database.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @Autowired
    private LocationRepository locationRepository;

    @Autowired
    private LocationImageRepository locationImageRepository;

    @Autowired
    private RouterLocationRepository routerLocationRepository;

    /**
     * Posts the location form as multipart and expects a redirect; a null imageId leaves out the
     * locationImage.id part, and the file part is always present, even when it is empty.
     */
    private void save(String imageId, byte[] image, String filename) {
        MultipartBodyBuilder form = new MultipartBodyBuilder();
        form.part("id", "L1");
        form.part("description", "Floor 1");
        form.part("category", "office");
        if (imageId != null) {
            form.part("locationImage.id", imageId);
        }
        // as a browser sends it, also when no file is chosen: filename=""
        form.part("locationImage.filePart", image).contentType(MediaType.APPLICATION_OCTET_STREAM)
            .header("Content-Disposition", "form-data; name=\"locationImage.filePart\"; filename=\"" + filename + "\"");
        // A successful save answers with a redirect, not 200.
        client.post().uri("/location/save").body(BodyInserters.fromMultipartData(form.build()))
              .exchange().expectStatus().is3xxRedirection();
    }

    @Test
    void savedLocationWithImageIsListedAndExists() {
        // First save without an image id.
        save(null, IMAGE, "floor.png");

        client.get().uri("/getLocationList").exchange().expectStatus().isOk()
              .expectBody()
              .jsonPath("$[0].id").isEqualTo("L1")
              .jsonPath("$[0].filename").isEqualTo("floor.png")
              .jsonPath("$[0].locationImage.filename").isEqualTo("floor.png");
        // single() fails on zero or several images, so this also shows exactly one image record
        // was stored with the uploaded bytes.
        assertThat(locationImageRepository.findAll().single().block().getAvatar()).isEqualTo(IMAGE);
        // The HTML list shows the id in a cell, the filename and a link to the location's router
        // page.
        assertThat(get("/location")).contains("<td>L1</td>", "floor.png", "/router-locations/L1");
        // The existence endpoint answers with the plain text true or false.
        assertThat(get("/location/exist/L1")).isEqualTo("true");
        assertThat(get("/location/exist/L2")).isEqualTo("false");
    }

    @Test
    void modifyWithoutNewFileKeepsTheImage() {
        save(null, IMAGE, "floor.png");
        // The image id is read back from the stored location, since the first save sent none.
        String imageId = locationRepository.findById("L1").block().getLocationImage().getId();
        // The edit form carries the image id back as a field, which is what the next save resends.
        assertThat(get("/location/L1")).contains("name=\"locationImage.id\" value=\"" + imageId + "\"");

        // Resends the form with the same image id, no bytes and filename "", as a browser does
        // when no new file is chosen.
        save(imageId, new byte[0], "");

        Location location = locationRepository.findById("L1").block();
        // The old bytes and filename survive the second save.
        assertThat(location.getLocationImage().getAvatar()).isEqualTo(IMAGE);
        assertThat(location.getFilename()).isEqualTo("floor.png");
        // A count of 1 shows the second save added no further image record.
        assertThat(locationImageRepository.count().block()).isEqualTo(1);
    }

    @Test
    void deleteRemovesItsImageAndRouters() {
        save(null, IMAGE, "floor.png");
        // One router in L1 and one in L2, so the delete can be seen to reach only the deleted
        // location's routers.
        routerLocationRepository.save(new RouterLocation().setLocationId("L1").setMacAddress("AA:01")).block();
        routerLocationRepository.save(new RouterLocation().setLocationId("L2").setMacAddress("AA:02")).block();

        // Delete is a form post that answers with a redirect.
        postForm("/location/delete", "id", "L1").expectStatus().is3xxRedirection();

        assertThat(locationRepository.count().block()).isZero();
        assertThat(locationImageRepository.count().block()).isZero();
        // containsExactly shows AA:01 of L1 is gone and the L2 router AA:02 remains.
        assertThat(routerLocationRepository.findAll().map(RouterLocation::getMacAddress).collectList().block()).containsExactly("AA:02");
    }
}

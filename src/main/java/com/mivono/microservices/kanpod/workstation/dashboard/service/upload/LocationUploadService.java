/*
 * Loads locations from the first sheet of an uploaded workbook, treats uploads whose id is already
 * stored as clashes, and saves the rest together with their images. Columns 0 to 2 of each row
 * after the header become id, description and category.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.service.upload;

import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.LocationImageRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.LocationRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.Location;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.upload.LocationUploadEntity;

import java.io.IOException;
import java.util.Iterator;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class LocationUploadService extends AbstractUploadService<LocationUploadEntity> {

    private final LocationRepository locationRepository;

    private final LocationImageRepository locationImageRepository;

    @Override
    protected Flux<LocationUploadEntity> transferWorkBookToEntities(Workbook wb, Object... externalParameters) {
        final Sheet sheet = wb.getSheetAt(0);
        final Iterator<Row> ri = sheet.iterator();
        if (ri.hasNext()) {
            // skip the header row
            ri.next();

            // The iterable hands out the same iterator each time, so only one subscription can
            // read the rows; the cache in parseUploadFile provides that single subscription.
            // Missing or blank cells become null, and a non-text cell makes getStringCellValue
            // throw.
            return Flux.fromIterable(() -> ri)
                    .map(row -> new LocationUploadEntity()
                            .setId(
                                    Optional.ofNullable(row.getCell(0, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK))
                                    .map(Cell::getStringCellValue)
                                    .orElse(null)
                            )
                            .setDescription(
                                    Optional.ofNullable(row.getCell(1, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK))
                                            .map(Cell::getStringCellValue)
                                            .orElse(null)
                            )
                            .setCategory(
                                    Optional.ofNullable(row.getCell(2, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK))
                                            .map(Cell::getStringCellValue)
                                            .orElse(null)
                            )
                    )
                    .doOnComplete(() -> {
                        // Closing after the last row keeps the workbook open while rows are still
                        // being emitted.
                        try {
                            wb.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    });
        }

        // A sheet with no rows at all yields no entities.
        return Flux.empty();

    }

    @Override
    protected Flux<LocationUploadEntity> filterExistEntitiesInRepository(final Flux<LocationUploadEntity> entities) {

        // One query fetches every stored location whose id appears among the uploaded ids.
        final Flux<Location> filters = locationRepository.findAllByIdIsIn(Flux.from(entities).map(LocationUploadEntity::getId));

        // An upload is a clash when an equal Location is among the found ones; filters is not
        // cached, so each hasElement subscribes to it again.
        return Flux.from(entities).filterWhen(x -> filters.hasElement(x.toLocation()));

    }

    @Transactional
    @Override
    protected Mono<Long> handleAbstractBaseUploadEntity(final Flux<LocationUploadEntity> entities) {
        // Each location's image is saved first and the saved image is set back on the location, so
        // the stored location refers to the stored image; the count is the number of locations
        // saved.
        return locationRepository.saveAll(entities.map(LocationUploadEntity::toLocation)
                .flatMap(location -> locationImageRepository.save(location.getLocationImage())
                        .map(location::setLocationImage))).count();
    }
}

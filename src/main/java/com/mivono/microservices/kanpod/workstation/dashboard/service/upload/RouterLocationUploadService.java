/*
 * Loads router positions from the first sheet for one location and reports any MAC address that
 * already has a record whose disabledDatetime is still in the future; with no such clash all rows
 * are saved. The location id comes from the first external parameter. Each row after the header
 * supplies MAC address, description, X and Y in columns 0 to 3.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.service.upload;

import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.RouterLocationRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.RouterLocation;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.upload.RouterLocationUploadEntity;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class RouterLocationUploadService extends AbstractUploadService<RouterLocationUploadEntity> {

    private final RouterLocationRepository routerLocationRepository;

    private final ReactiveMongoTemplate mongoTemplate;

    @Override
    protected Flux<RouterLocationUploadEntity> transferWorkBookToEntities(Workbook wb, Object... externalParameters) {
        final Sheet sheet = wb.getSheetAt(0);
        final Iterator<Row> ri = sheet.iterator();
        if (ri.hasNext()) {
            // skip the header row
            ri.next();

            // Every row gets the same location id, so at least one external parameter must be
            // passed or mapping the first row throws ArrayIndexOutOfBoundsException. X and Y are
            // rounded to the nearest whole number: 12.5 becomes 13 and 12.4 becomes 12. A missing
            // or blank cell gives -1, and a text cell in these columns makes getNumericCellValue
            // throw.
            return Flux.fromIterable(() -> ri)
                    .map(row -> new RouterLocationUploadEntity()
                            .setLocationId(externalParameters[0].toString())
                            .setMacAddress(
                                    Optional.ofNullable(row.getCell(0, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK))
                                            .map(Cell::getStringCellValue)
                                            .orElse(null)
                            )
                            .setDescription(
                                    Optional.ofNullable(row.getCell(1, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK))
                                            .map(Cell::getStringCellValue)
                                            .orElse(null)
                            )
                            .setX(
                                    Optional.ofNullable(row.getCell(2, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK))
                                            .map(Cell::getNumericCellValue)
                                            .map(Math::round)
                                            .map(Long::intValue)
                                            .orElse(-1)
                            )
                            .setY(
                                    Optional.ofNullable(row.getCell(3, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK))
                                            .map(Cell::getNumericCellValue)
                                            .map(Math::round)
                                            .map(Long::intValue)
                                            .orElse(-1)
                            )
                    )
                    .doOnComplete(() -> {
                        // The workbook is closed only after the last row has been emitted.
                        try {
                            wb.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    });
        }

        // A sheet with no rows yields no entities.
        return Flux.empty();
    }

    @Override
    protected Flux<RouterLocationUploadEntity> filterExistEntitiesInRepository(final Flux<RouterLocationUploadEntity> entities) {
        // Builds one OR query with a criterion per upload; for MAC addresses A and B it matches
        // documents with macAddress A or B whose disabledDatetime is later than now. Found
        // documents are turned back into upload entities so they can be compared with the uploads.
        final Flux<RouterLocationUploadEntity> filters = entities.map(entity -> Criteria.where("macAddress").is(entity.getMacAddress())
                        .and("disabledDatetime").gt(LocalDateTime.now()))
                .collectList()
                .map(list -> new Criteria().orOperator(list.toArray(new Criteria[list.size()])))
                .map(Query::new)
                .flatMapMany(query -> mongoTemplate.find(query, RouterLocation.class))
                .map(RouterLocationUploadEntity::fromRouterLocationEntity);

        // A clash is an upload equal to one of the found entities under RouterLocationUploadEntity
        // equality; each hasElement subscribes to filters again.
        return Flux.from(entities).filterWhen(x -> filters.hasElement(x));

    }

    @Override
    protected Mono<Long> handleAbstractBaseUploadEntity(final Flux<RouterLocationUploadEntity> entities) {
        // The count is the number of router locations the repository saved.
        return routerLocationRepository.saveAll(entities.map(RouterLocationUploadEntity::toRouterLocationEntity)).count();
    }
}

/*
 * Loads users from the first sheet and reports any serial number that already belongs to a user
 * whose disabledDatetime is still in the future; with no such clash all rows are saved as users.
 * Each row after the header supplies serial number, name, MAC, role, enabled flag and position in
 * columns 0 to 5.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.service.upload;

import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.UserRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.User;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.upload.UserUploadEntity;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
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
public class UserUploadService extends AbstractUploadService<UserUploadEntity> {

    private final UserRepository userRepository;

    private final ReactiveMongoTemplate mongoTemplate;

    @Override
    protected Flux<UserUploadEntity> transferWorkBookToEntities(Workbook wb, Object... externalParameters) {
        final Sheet sheet = wb.getSheetAt(0);
        final Iterator<Row> ri = sheet.iterator();
        // The formatter renders column 0 as the sheet displays it, so a numeric serial such as
        // 1001 is read as the text 1001 instead of making getStringCellValue throw.
        final DataFormatter formatter = new DataFormatter();
        if (ri.hasNext()) {
            // skip the header row
            ri.next();

            // Rows are read through one shared iterator, so only a single subscription sees them.
            // Missing or blank cells become null. The enabled flag is true only when column 4
            // holds exactly the fixed label in the code; a blank or missing cell, or any other
            // text, gives false.
            return Flux.fromIterable(() -> ri)
                    .map(row -> new UserUploadEntity()
                            .setSn(Optional.ofNullable(row.getCell(0, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK))
                                    .map(formatter::formatCellValue)
                                    .orElse(null)
                            )
                            .setName(
                                    Optional.ofNullable(row.getCell(1, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK))
                                            .map(Cell::getStringCellValue)
                                            .orElse(null)
                            )
                            .setMac(
                                    Optional.ofNullable(row.getCell(2, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK))
                                            .map(Cell::getStringCellValue)
                                            .orElse(null)
                            )
                            .setRole(
                                    Optional.ofNullable(row.getCell(3, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK))
                                            .map(Cell::getStringCellValue)
                                            .orElse(null)
                            )
                            .setEnabled(
                                    "激活".equals(
                                    Optional.ofNullable(row.getCell(4, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK))
                                            .map(Cell::getStringCellValue)
                                            .orElse(null))
                            )
                            .setPosition(
                                    Optional.ofNullable(row.getCell(5, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK))
                                            .map(Cell::getStringCellValue)
                                            .orElse(null)
                            )
                    )
                    .doOnComplete(() -> {
                        // Closing waits until every row has been emitted.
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
    protected Flux<UserUploadEntity> filterExistEntitiesInRepository(final Flux<UserUploadEntity> entities) {
        // One OR query holds a criterion per upload; serials S1 and S2 match users with sn S1 or
        // S2 whose disabledDatetime is later than now. Matches are converted back to upload
        // entities for comparison.
        final Flux<UserUploadEntity> filters = entities.map(entity -> Criteria.where("sn").is(entity.getSn())
                        .and("disabledDatetime").gt(LocalDateTime.now()))
                .collectList()
                .map(list -> new Criteria().orOperator(list.toArray(new Criteria[list.size()])))
                .map(Query::new)
                .flatMapMany(query -> mongoTemplate.find(query, User.class))
                .map(UserUploadEntity::fromUserEntity);

        // A clash is an upload equal to a converted match; filters is subscribed again for each
        // upload.
        return Flux.from(entities).filterWhen(x -> filters.hasElement(x));

    }

    @Override
    protected Mono<Long> handleAbstractBaseUploadEntity(final Flux<UserUploadEntity> entities) {
        // Every upload is converted and saved in one call; the result is the number of users
        // saved.
        return userRepository.saveAll(entities.map(UserUploadEntity::toUser)).count();
    }
}

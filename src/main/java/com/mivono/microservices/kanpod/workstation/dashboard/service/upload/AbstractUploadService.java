/*
 * Turns an uploaded spreadsheet into entities of type T and either reports clashes or saves them.
 * Subclasses supply three steps: converting the workbook to entities, selecting the entities that
 * clash with stored data, and saving entities for a count. parseUploadFile joins the file's
 * buffers into one stream and parses it once. It feeds the cached entities to both the clash check
 * and the save. It returns Left with comma-joined messages or Right with the saved count.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.service.upload;

import com.mivono.microservices.kanpod.workstation.dashboard.domain.upload.AbstractBaseUploadEntity;

import io.vavr.control.Either;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.http.codec.multipart.FilePart;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public abstract class AbstractUploadService<T extends AbstractBaseUploadEntity<?>> {

    protected abstract Flux<T> transferWorkBookToEntities(final Workbook wb, final Object... externalParameters);

    protected abstract Flux<T> filterExistEntitiesInRepository(final Flux<T> entities);

    protected abstract Mono<Long> handleAbstractBaseUploadEntity(final Flux<T> entities);

    public final Mono<Either<String, Long>> parseUploadFile(final FilePart file, final Object... externalParameters) {

        // chain all uploaded buffers into a single stream, starting from an empty one
        final Flux<T> source = file.content()
                .<InputStream>reduce(new InputStream() {
                    @Override
                    public int read() {
                        // The seed reports end of stream at once, so it adds no bytes ahead of the
                        // first buffer.
                        return -1;
                    }
                }, (s, d) -> new SequenceInputStream(s, d.asInputStream(true)))
                .flatMapMany(inputStream -> {
                    try {
                        return transferWorkBookToEntities(WorkbookFactory.create(inputStream), externalParameters);
                    } catch (IOException e) {
                        // A file the workbook factory cannot read yields no entities, so no
                        // clashes are found and the save step runs on an empty stream.
                        e.printStackTrace();
                        return Flux.empty();
                    }
                })
                .cache();

        // duplicates are reported instead of saving anything
        return filterExistEntitiesInRepository(Flux.from(source))
                .map(AbstractBaseUploadEntity::getDuplicateKeyMessage)
                .collectList()
                .filter(l -> !l.isEmpty())
                .map(l -> String.join(",", l))
                .map(Either::<String, Long>left)
                .switchIfEmpty(handleAbstractBaseUploadEntity(Flux.from(source))
                        .map(Either::right));

    }
}

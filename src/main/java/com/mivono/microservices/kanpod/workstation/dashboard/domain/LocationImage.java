/*
 * Image of a location: uploaded bytes are read from a multipart FilePart into avatar, and stored
 * bytes are turned into Base64 text for display. filePart and base64EncodedImage are @Transient,
 * so only id, filename and avatar are persisted.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.domain;

import com.mivono.microservices.kanpod.workstation.domain.BaseEntity;

import java.util.Base64;

import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.http.codec.multipart.FilePart;

import reactor.core.publisher.Mono;

@Data
@Accessors(chain = true)
@Document
public class LocationImage implements BaseEntity<String> {
  private String id;
  private String filename;
  private byte[] avatar;
  @Transient
  private FilePart filePart;
  @Transient
  private String base64EncodedImage;

  /**
   * Joins all content buffers into one, copies them into avatar and takes the part's filename,
   * returning this same instance. filePart must be set first; an upload with no content gives a
   * zero-length array rather than an empty Mono.
   */
  public Mono<LocationImage> parseInputAvatar() {
    return DataBufferUtils.join(filePart.content())
            .map(buffer -> {
              byte[] bytes = new byte[buffer.readableByteCount()];
              buffer.read(bytes);
              // The joined buffer is released once copied, so pooled memory is handed back.
              DataBufferUtils.release(buffer);
              return bytes;
            })
            .defaultIfEmpty(new byte[0])
            .map(bytes -> setAvatar(bytes).setFilename(filePart.filename()));
  }

  public LocationImage parseBinaryAvatarToBase64Encode() {
    // A null avatar gives an empty string instead of null.
    return setBase64EncodedImage(avatar == null ? "" : Base64.getEncoder().encodeToString(avatar));
  }
}

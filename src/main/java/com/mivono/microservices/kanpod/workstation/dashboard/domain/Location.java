/*
 * MongoDB document for a location, with chained Lombok setters; equality and hash code use only
 * the id, so two instances with the same id are equal whatever their other fields hold.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.domain;

import com.mivono.microservices.kanpod.workstation.domain.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Document
public class Location implements BaseEntity<String> {
  @EqualsAndHashCode.Include
  private String id;
  private String description;
  private String category;
  /**
   * After a save with an uploaded file, the tests expect this to match the embedded image's
   * filename.
   */
  private String filename;
  // embedded: reactive repositories do not resolve @DBRef
  private LocationImage locationImage;
}

/*
 * Represents one location row from an upload, identified by its id: equality and hashing inherited
 * from the base class both go through that id. toLocation turns the row into a new Location with
 * its id, description and category, and a fresh empty image.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.domain.upload;

import com.mivono.microservices.kanpod.workstation.dashboard.domain.Location;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.LocationImage;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@NoArgsConstructor
@Accessors(chain = true)
@Getter
@Setter
@ToString
public class LocationUploadEntity extends AbstractBaseUploadEntity<String> {

  private String id;
  private String description;
  private String category;

  @Override
  public String getDuplicateKeyMessage() {
    return this.id;
  }

  @Override
  public boolean isBusinessKeyEquals(Object other) {
    if(other instanceof LocationUploadEntity) {
      // A null id on this row throws NullPointerException; another LocationUploadEntity with an
      // equal id counts as equal, and any other type does not.
      return this.id.equals(((LocationUploadEntity) other).getId());
    }
    else {
      return false;
    }
  }

  /**
   * Each call builds a new Location, so later changes to this row do not reach it.
   */
  public Location toLocation() {
    return new Location()
            .setId(id)
            .setDescription(description)
            .setCategory(category)
            .setLocationImage(new LocationImage());
  }
}

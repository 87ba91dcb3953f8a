/*
 * Represents one router placement row from an upload, keyed by MAC address: base-class equality
 * and hashing use the MAC, so two rows with the same MAC are equal whatever their other fields. It
 * converts both ways with RouterLocation, copying location id, MAC, description and the x and y
 * coordinates; the entity id is not part of these rows.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.domain.upload;

import com.mivono.microservices.kanpod.workstation.dashboard.domain.RouterLocation;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class RouterLocationUploadEntity extends AbstractBaseUploadEntity<String> {

  private String macAddress;
  private String locationId;
  private String description;
  private int x;
  private int y;

  @Override
  public String getDuplicateKeyMessage() {
    return this.macAddress;
  }

  @Override
  public boolean isBusinessKeyEquals(Object other) {
    if(other instanceof RouterLocationUploadEntity) {
      // A null MAC on this row throws NullPointerException, while a null MAC on the other row just
      // gives false.
      return this.macAddress.equals(((RouterLocationUploadEntity) other).macAddress);
    }
    else {
      return false;
    }
  }

  @Override
  public String getId() {
    // Any caller that reaches getId, including code written against BaseEntity, gets
    // UnsupportedOperationException, so these rows must not be handled by id.
    throw new UnsupportedOperationException("Id field is not needed when upload from excel file");
  }

  /**
   * Copies only the business fields, so round-tripping through toRouterLocationEntity keeps
   * location id, MAC, description and coordinates.
   */
  public static RouterLocationUploadEntity fromRouterLocationEntity(RouterLocation routerLocation) {
    return new RouterLocationUploadEntity()
            .setLocationId(routerLocation.getLocationId())
            .setMacAddress(routerLocation.getMacAddress())
            .setDescription(routerLocation.getDescription())
            .setX(routerLocation.getX())
            .setY(routerLocation.getY());
  }

  public RouterLocation toRouterLocationEntity() {
    return new RouterLocation()
            .setLocationId(locationId)
            .setMacAddress(macAddress)
            .setDescription(description)
            .setX(x)
            .setY(y);
  }
}

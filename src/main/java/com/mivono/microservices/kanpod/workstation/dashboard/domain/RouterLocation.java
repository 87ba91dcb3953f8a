/*
 * Placement of a router, identified by MAC address, at x/y coordinates within a location. New
 * instances start enabled at construction time and disabled at User.FAR_FUTURE, so they stay
 * active until disabledDatetime is moved earlier.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.domain;

import com.mivono.microservices.kanpod.workstation.domain.BaseEntity;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Accessors(chain = true)
@Document
public class RouterLocation implements BaseEntity<String> {
  private String id;
  private String locationId;
  private String macAddress;
  private String description;
  /**
   * Plain ints, so unset coordinates are 0.
   */
  private int x;
  private int y;
  // valid while disabledDatetime is after now
  private LocalDateTime enabledDatetime = LocalDateTime.now();
  private LocalDateTime disabledDatetime = User.FAR_FUTURE;
}

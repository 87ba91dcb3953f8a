/*
 * Person record with serial number, name, role and beacon mac, using the same enabled/disabled
 * datetime window as RouterLocation to mark current records.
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
public class User implements BaseEntity<String> {
  /**
   * Default end of validity for users and router placements; a record keeps it until disabled.
   */
  public static final LocalDateTime FAR_FUTURE = LocalDateTime.of(9999, 12, 31, 0, 0);

  private String id;
  private String sn;
  private String name;
  private String position;
  private String mac;
  private String role;
  /**
   * Held apart from the datetime window; the finders shown filter on dates, not on this flag.
   */
  private boolean enabled;
  // valid while disabledDatetime is after now
  private LocalDateTime enabledDatetime = LocalDateTime.now();
  private LocalDateTime disabledDatetime = FAR_FUTURE;
}

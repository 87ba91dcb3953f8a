/*
 * Report filter posted as JSON: a time range in epoch milliseconds, a user sn, a location id and a
 * list of locations.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.domain.report;

import com.mivono.microservices.kanpod.workstation.dashboard.domain.Location;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ReportCriteriaDTO {
  // epoch milliseconds
  private long startTimestamp;
  private long endTimestamp;
  private String sn;
  private String locationId;
  private List<Location> locations;
}

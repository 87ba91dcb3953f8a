/*
 * One heatmap row: a count with a location name and x/y coordinates, set through chained setters.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.domain.report;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class HeatmapTableDTO {
  // the beacon's mac
  private String id;
  private long count;
  private String locationName;
  private int x;
  private int y;
}

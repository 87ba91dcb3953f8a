/*
 * Report row holding a count keyed by a nested ID of MAC address and interval, plus a router
 * location name; setters chain.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.domain.report;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TimelineDTO {
  @Data
  @Accessors(chain = true)
  public static class ID {
    private String mac;
    private long interval;
  }

  private ID id;
  private long count;
  private String routerLocationName;
}

package com.mivono.microservices.kanpod.workstation.dashboard.domain;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.data.mongodb.core.mapping.Document;

// Written by the workstation's other services; no id, so the group-by-day output {_id: {mac, date}} reads too
@Data
@Accessors(chain = true)
@Document("dailyReport")
public class DailyReport {
  private String mac;
  /**
   * These times carry no zone, so any query must pass times in the same local zone.
   */
  private LocalDateTime inTime;
  private LocalDateTime outTime;
}

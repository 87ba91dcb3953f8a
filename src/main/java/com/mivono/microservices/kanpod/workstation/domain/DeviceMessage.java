package com.mivono.microservices.kanpod.workstation.domain;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.data.mongodb.core.mapping.Document;

// Written by the workstation's collector: a beacon (mac) seen by a BLE router (bleMac)
@Data
@Accessors(chain = true)
@Document("message")
public class DeviceMessage {
  private String mac;
  private String bleMac;
  /**
   * Time of the sighting, which the report windows and the 15-minute timeline buckets use.
   */
  private LocalDateTime comingTime;
}

/*
 * Row of the user report, filled in two steps from a User and a DailyReport. Each step sets only
 * its own fields on this instance and returns it, so the two calls chain in either order.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.domain.report;

import com.mivono.microservices.kanpod.workstation.dashboard.domain.DailyReport;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.User;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class UserReportDTO {
  private String sn;
  private String name;
  private String mac;
  private LocalDateTime inTime;
  private LocalDateTime outTime;

  public UserReportDTO fromUserValue(User user) {
    return setSn(user.getSn()).setName(user.getName()).setMac(user.getMac());
  }

  public UserReportDTO fromDailyReport(DailyReport report) {
    return setInTime(report.getInTime()).setOutTime(report.getOutTime());
  }
}

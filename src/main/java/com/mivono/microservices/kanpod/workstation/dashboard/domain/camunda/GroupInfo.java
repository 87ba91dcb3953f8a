/*
 * Lombok data holder carrying a single id.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.domain.camunda;

import lombok.Data;

@Data
public class GroupInfo {

  private String id;
}

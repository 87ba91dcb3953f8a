/*
 * Common contract for entities that expose an identifier of type ID.
 */
package com.mivono.microservices.kanpod.workstation.domain;

public interface BaseEntity<ID> {

  ID getId();
}

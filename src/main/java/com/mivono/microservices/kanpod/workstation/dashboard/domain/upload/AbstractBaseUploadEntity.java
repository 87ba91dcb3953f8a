package com.mivono.microservices.kanpod.workstation.dashboard.domain.upload;

import com.mivono.microservices.kanpod.workstation.domain.BaseEntity;

import java.util.Objects;

/**
 * Base for rows read from an upload; identity is the business key, not the entity id.
 */
public abstract class AbstractBaseUploadEntity<ID> implements BaseEntity<ID> {

  /**
   * Subclasses must return the same key that isBusinessKeyEquals compares, or equal objects would
   * hash differently.
   */
  public abstract String getDuplicateKeyMessage();

  public abstract boolean isBusinessKeyEquals(Object obj);

  // Uploaded entities are considered equal when their business keys match
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    return this.isBusinessKeyEquals(other);
  }

  // The duplicate key message is the business key, so equal entities hash alike
  @Override
  public int hashCode() {
    return Objects.hashCode(this.getDuplicateKeyMessage());
  }
}

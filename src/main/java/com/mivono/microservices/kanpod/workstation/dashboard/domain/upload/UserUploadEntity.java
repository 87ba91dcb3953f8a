/*
 * Represents one user row from an upload, keyed by sn: base-class equality and hashing use sn, not
 * id, so two rows with the same sn are equal. It maps to and from User, copying sn, name,
 * position, MAC, role and the enabled flag; id is not copied in either direction.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.domain.upload;

import com.mivono.microservices.kanpod.workstation.dashboard.domain.User;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@NoArgsConstructor
@Accessors(chain = true)
@Getter
@Setter
@ToString
public class UserUploadEntity extends AbstractBaseUploadEntity<String> {
  private String id;
  private String sn;
  private String name;
  private String position;
  private String mac;
  private String role;
  private boolean enabled;

  @Override
  public String getDuplicateKeyMessage() {
    return this.sn;
  }

  @Override
  public boolean isBusinessKeyEquals(Object other) {
    if(other instanceof UserUploadEntity) {
      // A null sn on this row throws NullPointerException; rows of any other type are never equal.
      return this.sn.equals(((UserUploadEntity) other).getSn());
    }
    else {
      return false;
    }
  }

  /**
   * The result's id stays unset, as only the business fields are read from the User.
   */
  public static UserUploadEntity fromUserEntity(User user) {
    return new UserUploadEntity()
            .setSn(user.getSn())
            .setName(user.getName())
            .setMac(user.getMac())
            .setRole(user.getRole())
            .setEnabled(user.isEnabled())
            .setPosition(user.getPosition());
  }

  /**
   * Builds a fresh User each call; its id is left for the caller or persistence layer to assign.
   */
  public User toUser() {
    return new User()
            .setSn(sn)
            .setName(name)
            .setPosition(position)
            .setMac(mac)
            .setRole(role)
            .setEnabled(enabled);
  }
}

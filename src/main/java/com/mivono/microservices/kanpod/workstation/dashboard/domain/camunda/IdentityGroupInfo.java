/*
 * Turns a set of identity groups into Spring Security authorities, one SimpleGrantedAuthority per
 * group, using the group id as the authority name.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.domain.camunda;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

@Data
public class IdentityGroupInfo {

  private GroupInfo[] groups;

  public List<GrantedAuthority> buildGrantedAuthorityList() {
    // Sizing the list to the array length avoids regrowth, and a null groups array yields an empty
    // list rather than an exception.
    ArrayList<GrantedAuthority> result = new ArrayList<>(groups == null ? 0 : groups.length);
    if (groups != null) {
      for(GroupInfo group : groups) {
        result.add(new SimpleGrantedAuthority(group.getId()));
      }
    }
    return result;
  }
}

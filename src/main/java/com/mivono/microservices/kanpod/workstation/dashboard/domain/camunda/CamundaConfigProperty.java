/*
 * Spring binds the camunda-prefixed server base URL setting into this injectable component; the
 * value is marked as not blank.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.domain.camunda;

import javax.validation.constraints.NotBlank;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "camunda")
public class CamundaConfigProperty {

  @NotBlank private String serverBaseUrl;

}

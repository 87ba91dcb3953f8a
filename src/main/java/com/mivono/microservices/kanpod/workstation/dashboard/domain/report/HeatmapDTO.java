/*
 * Carries a heatmap report made of its table rows plus the rendered image as a Base64 string;
 * setters return this so calls chain.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.domain.report;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class HeatmapDTO {
  private List<HeatmapTableDTO> tables;
  private String base64EncodedImage;
}

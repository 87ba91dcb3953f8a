/*
 * Holds an uploaded file part and its outcome: success starts true and count starts at -1 until
 * set, alongside error text and a location id.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.domain.upload;

import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.http.codec.multipart.FilePart;

@Data
@Accessors(chain = true)
public class UploadFileDTO {
  private FilePart filePart;
  private boolean success = true;
  private long count = -1L;
  private String errorInfo;
  private String locationId;
}

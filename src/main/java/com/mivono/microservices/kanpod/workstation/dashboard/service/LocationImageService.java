/*
 * Decides how a location's image is stored or removed, returning reactive results for the location
 * service to chain. Saving picks one of three paths from the incoming image, and deleting does
 * nothing without an id.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.service;

import com.mivono.microservices.kanpod.workstation.dashboard.adapter.outbound.LocationImageRepository;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.LocationImage;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class LocationImageService {

    private final LocationImageRepository repository;
    public Mono<LocationImage> save(LocationImage locationImage){
        if(locationImage==null || locationImage.getFilePart()==null){
            // With no image or no uploaded file, a blank image record is still saved, so the
            // caller gets a record to attach.
            return repository.save(new LocationImage());
        }else if (!StringUtils.isEmpty(locationImage.getId())&&locationImage.getFilePart().filename().isEmpty()){
            // no new file uploaded for an existing image: keep the stored one
            return repository.findById(locationImage.getId());
        }else {
            // Otherwise parseInputAvatar turns the uploaded file part into the entity form, and
            // its result is what gets saved.
            return locationImage.parseInputAvatar().flatMap(repository::save);
        }
    }
    public Mono<Void> delete(LocationImage locationImage){
        if(locationImage==null|| StringUtils.isEmpty(locationImage.getId())){
            return Mono.empty();
        }else {
            return repository.deleteById(locationImage.getId());
        }
    }

}

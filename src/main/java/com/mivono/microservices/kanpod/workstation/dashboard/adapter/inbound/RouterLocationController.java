/*
 * Drives the router-location screens for one location: the list page, add and edit modals, save,
 * disable, a MAC-existence check and bulk upload. Handlers resolve the owning Location through
 * LocationService to show its details or image, and route router data through
 * RouterLocationService; uploads go through RouterLocationUploadService with the location id taken
 * from the form. Save, delete and upload all lead back to the page for the router's location id,
 * so that id must be present on the bound object or form.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.adapter.inbound;

import com.mivono.microservices.kanpod.workstation.dashboard.domain.Location;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.RouterLocation;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.upload.UploadFileDTO;
import com.mivono.microservices.kanpod.workstation.dashboard.service.LocationService;
import com.mivono.microservices.kanpod.workstation.dashboard.service.RouterLocationService;
import com.mivono.microservices.kanpod.workstation.dashboard.service.upload.RouterLocationUploadService;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.thymeleaf.spring5.context.webflux.ReactiveDataDriverContextVariable;

import reactor.core.publisher.Mono;

@Controller
@AllArgsConstructor
public class RouterLocationController {

    private static final Logger log = LogManager.getLogger(RouterLocationController.class);

    private final LocationService locationService;

    private final RouterLocationService routerLocationService;

    private final RouterLocationUploadService routerLocationUploadService;

    @GetMapping({"/router-locations/{locationId}"})
    public Mono<String> showRouterLocationPage(@PathVariable String locationId, Model model) {
        // The location is fetched first; if the id is unknown the map never runs and no view is
        // produced. The router list holds only routers the service returns as valid for this id,
        // streamed in chunks of 10, and the upload form is pre-filled with the id so a later
        // upload carries its location.
        return locationService.getById(locationId)
                              .map(location -> {
                                  model.addAttribute("routerForDelete", new RouterLocation());
                                  model.addAttribute("location", location);
                                  model.addAttribute("routerList", new ReactiveDataDriverContextVariable(routerLocationService.getAllValidDataByLocationId(locationId), 10));
                                  model.addAttribute("uploadFile", new UploadFileDTO().setLocationId(locationId));
                                  return "layout/router-location/router-location";
                              });
    }

    @GetMapping({"/router-location/new/{locationId}"})
    public Mono<String> showNewRouterLocationModal(@PathVariable String locationId, Model model) {
        // A new router is pre-bound to the location id and the modal also receives the location's
        // image; an unknown location yields no view, and a null image ends the stream with an
        // error, since Reactor's map may not return null.
        return locationService.getById(locationId)
                              .map(Location::getLocationImage)
                              .map(locationImage -> {
                                  model.addAttribute("router", new RouterLocation().setLocationId(locationId));
                                  model.addAttribute("locationImage", locationImage);
                                  return "layout/router-location/router-detail-modal :: router-modify";
                              });
    }

    @GetMapping({"/router-location/modify/{id}"})
    public Mono<String> showModifyRouterLocationModal(@PathVariable String id, Model model) {
        // Two lookups are chained: the router by id, then its location via the router's locationId
        // for the image. The router is put in the model before the second lookup, but a missing
        // router or location still ends with no view name.
        return routerLocationService.findById(id)
                                    .flatMap(routerLocation -> {
                                        model.addAttribute("router", routerLocation);
                                        return locationService.getById(routerLocation.getLocationId())
                                                              .map(Location::getLocationImage);
                                    })
                                    .map(locationImage -> {
                                        model.addAttribute("locationImage", locationImage);
                                        return "layout/router-location/router-detail-modal :: router-modify";
                                    });
    }

    @PostMapping({"/router-location/save"})
    public Mono<String> saveRouterLocation(RouterLocation routerLocation) {
        // map needs save to emit a value; if it completes empty no redirect is produced. The
        // redirect uses the location id from the submitted form, not from the saved result.
        return routerLocationService.save(routerLocation).map(__ -> "redirect:/router-locations/" + routerLocation.getLocationId());
    }

    @PostMapping({"/router-location/delete"})
    public Mono<String> deleteRouterLocation(RouterLocation routerLocation) {
        // The delete form maps to the service's disable call; as with save, the redirect only
        // follows if disable emits a value.
        return routerLocationService.disable(routerLocation).map(__ -> "redirect:/router-locations/" + routerLocation.getLocationId());
    }

    @GetMapping({"/router-location/exist/{mac}"}) @ResponseBody
    public Mono<Boolean> checkExist(@PathVariable String mac) {
        // The probe carries only the MAC address from the path and the current time as its enabled
        // datetime.
        return routerLocationService.checkExist(Mono.just(new RouterLocation().setMacAddress(mac).setEnabledDatetime(LocalDateTime.now())));
    }


    @PostMapping({"/router-location/upload"})
    public Mono<String> uploadData(UploadFileDTO dto, Model model) {
        // Order matters: then(Mono.just(dto)) waits for parsing to finish before the location is
        // loaded, and thenReturn yields the view even if that lookup finds nothing, in which case
        // the location attribute is absent. Both branches keep the location id on uploadFile so
        // the form posts back to the same location, with left carrying error info and right the
        // imported count.
        return routerLocationUploadService.parseUploadFile(dto.getFilePart(), dto.getLocationId())
                                          .doOnNext(either -> {
                                                if(either.isLeft()) {
                                                    log.info("LEFT: {}", either.getLeft());
                                                    model.addAttribute("uploadFile", new UploadFileDTO().setSuccess(false)
                                                                                                        .setErrorInfo(either.getLeft())
                                                                                                        .setLocationId(dto.getLocationId()));
                                                }else {
                                                    log.info("RIGHT: {}", either.get());
                                                    model.addAttribute("uploadFile", new UploadFileDTO().setCount(either.get())
                                                                                                        .setLocationId(dto.getLocationId()));
                                                }
                                                model.addAttribute("routerForDelete", new RouterLocation());
                                                model.addAttribute("routerList", new ReactiveDataDriverContextVariable(routerLocationService.getAllValidDataByLocationId(dto.getLocationId()), 10));
                                          })
                                          .then(Mono.just(dto))
                                          .flatMap(d -> locationService.getById(d.getLocationId()))
                                          .doOnNext(location -> model.addAttribute("location", location))
                                          .thenReturn("layout/router-location/router-location");
    }
}

/*
 * Handles the location admin pages: listing, creating, editing, deleting and bulk-uploading
 * locations, plus two JSON endpoints for the list and an id-existence check. Listing goes through
 * LocationService, while uploads are parsed by LocationUploadService and then the same page is
 * rebuilt with the outcome. Full-page handlers return the layout/location template, the edit modal
 * returns only its location-modify fragment, and save and delete end with a redirect back to
 * /location.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.adapter.inbound;

import com.mivono.microservices.kanpod.workstation.dashboard.domain.Location;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.upload.UploadFileDTO;
import com.mivono.microservices.kanpod.workstation.dashboard.service.LocationService;
import com.mivono.microservices.kanpod.workstation.dashboard.service.upload.LocationUploadService;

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

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Controller
@AllArgsConstructor
public class LocationController {
    private static final Logger log = LogManager.getLogger(LocationController.class);

    private final LocationService locationService;

    private final LocationUploadService locationUploadService;

    @GetMapping({"/location"})
    public String showLocationPage(Model model) {
        // The list is handed to Thymeleaf as a data-driven variable, so rows are rendered as the
        // flux emits, in chunks of 10 elements, instead of collecting all locations first.
        model.addAttribute("locationList", new ReactiveDataDriverContextVariable(locationService.getAll(), 10));
        model.addAttribute("loc", new Location());
        model.addAttribute("location", new Location());
        model.addAttribute("uploadFile", new UploadFileDTO());
        return "layout/location";
    }

    @GetMapping({"/getLocationList"})
    @ResponseBody
    public Flux<Location> getLocationList() {
        return locationService.getAll();
    }

    @GetMapping({"/location/{id}"})
    public Mono<String> showExistLocationModal(@PathVariable String id, Model model) {
        // If no location has this id, the map step never runs and no view name is emitted.
        return locationService.getById(id)
                              .map(location -> {
                                  model.addAttribute("location", location);
                                  return "layout/location :: location-modify";
                              });
    }

    @GetMapping({"/location/new"})
    public String showNewLocationModal(Model model) {
        model.addAttribute("location", new Location());
        return "layout/location :: location-modify";
    }

    @PostMapping({"/location/save"})
    public Mono<String> saveLocation(Mono<Location> locationMono) {
        // The bound form is passed still unresolved as a Mono; then(...) ignores whatever the
        // service emits and yields the redirect once it completes, so a save that emits nothing
        // still redirects.
        return locationService.saveCascadingWithLocationImage(locationMono).then(Mono.just("redirect:/location"));
    }

    @PostMapping({"/location/delete"})
    public Mono<String> deleteLocation(Mono<Location> locationMono) {
        return locationService.deleteCascadingWithLocationImage(locationMono).then(Mono.just("redirect:/location"));
    }

    @GetMapping({"/location/exist/{id}"}) @ResponseBody
    public Mono<Boolean> checkExist(@PathVariable String id) {
        // Only the id is set on the probe location handed to the existence check.
        return locationService.checkExist(Mono.just(new Location().setId(id)));
    }

    @PostMapping({"/location/upload"})
    public Mono<String> uploadData(UploadFileDTO dto, Model model) {
        // Either left holds the error info and right the imported count; for each emitted result
        // the page model is rebuilt with the same attributes showLocationPage sets, with
        // uploadFile carrying that outcome. If parsing emits nothing, these attributes are not
        // set, yet thenReturn still yields the layout/location view.
        return locationUploadService.parseUploadFile(dto.getFilePart())
                                    .doOnNext(either -> {
                                            if(either.isLeft()) {
                                                log.info("LEFT: {}", either.getLeft());
                                                model.addAttribute("uploadFile", new UploadFileDTO().setSuccess(false)
                                                                                                    .setErrorInfo(either.getLeft()));
                                            }else {
                                                log.info("RIGHT: {}", either.get());
                                                model.addAttribute("uploadFile", new UploadFileDTO().setCount(either.get()));
                                            }
                                            model.addAttribute("locationList", new ReactiveDataDriverContextVariable(locationService.getAll(), 10));
                                            model.addAttribute("loc", new Location());
                                            model.addAttribute("location", new Location());
                                    }).thenReturn("layout/location");
    }
}

/*
 * Handles user administration and user location lookups: listing, creating, editing, disabling and
 * bulk-uploading users, checking a serial number, showing the latest router-location record for a
 * MAC, and two JSON lists of users and visitors for a station given by BLE MAC. List pages stream
 * users from UserService into Thymeleaf, uploads are parsed by UserUploadService and rebuild the
 * list page with the outcome, and the location lookup chains RouterLocationService with
 * LocationService to fetch the matching image.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.adapter.inbound;

import com.mivono.microservices.kanpod.workstation.dashboard.domain.Location;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.User;
import com.mivono.microservices.kanpod.workstation.dashboard.domain.upload.UploadFileDTO;
import com.mivono.microservices.kanpod.workstation.dashboard.service.LocationService;
import com.mivono.microservices.kanpod.workstation.dashboard.service.RouterLocationService;
import com.mivono.microservices.kanpod.workstation.dashboard.service.UserService;
import com.mivono.microservices.kanpod.workstation.dashboard.service.upload.UserUploadService;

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
public class UserController {

    private static final Logger log = LogManager.getLogger(UserController.class);

    private final UserService userService;

    private final UserUploadService userUploadService;

    private final RouterLocationService routerLocationService;

    private final LocationService locationService;


    @GetMapping("/user")
    public String showUserPage(Model model) {
        // Only users the service returns as valid are listed, streamed in chunks of 10; the empty
        // user and upload objects back the page's forms.
        model.addAttribute("userList", new ReactiveDataDriverContextVariable(userService.getAllValidData(), 10));
        model.addAttribute("user", new User());
        model.addAttribute("uploadFile", new UploadFileDTO());
        return "layout/user";
    }

    @GetMapping("/user/new")
    public String addNewUser(Model model) {
        model.addAttribute("user", new User());
        return "layout/user :: user-modify";
    }

    @PostMapping("/user/save")
    public Mono<String> saveUser(User user) {
        // then(...) discards what save emits and redirects once it completes, even when it
        // completes empty.
        return userService.save(user).then(Mono.just("redirect:/user"));
    }

    @PostMapping("/user/delete")
    public Mono<String> deleteUser(User user) {
        // Deleting maps to the service's disable call and redirects the same way as save.
        return userService.disable(user).then(Mono.just("redirect:/user"));
    }

    @GetMapping("/user/{id}")
    public Mono<String> findUserById(@PathVariable String id, Model model) {
        // An unknown id leaves the stream empty, so no fragment name is emitted.
        return userService.getById(id).map(e -> {
            model.addAttribute("user", e);
            return "layout/user :: user-modify";
        });
    }

    @GetMapping("/user/exist/{sn}") @ResponseBody
    public Mono<Boolean> checkExist(@PathVariable String sn) {
        // Only the serial number is set on the probe user handed to the existence check.
        return userService.checkExist(Mono.just(new User().setSn(sn)));
    }

    @PostMapping({"/user/upload"})
    public Mono<String> uploadData(UploadFileDTO dto, Model model) {
        // Left carries the error info and right the imported count; the list and empty user form
        // are reset alongside, but only when parsing emits a result, while thenReturn yields the
        // layout/user view either way.
        return userUploadService.parseUploadFile(dto.getFilePart())
                                .doOnNext(e -> {
                                    if(e.isLeft()) {
                                        log.info("LEFT: {}", e.getLeft());
                                        model.addAttribute("uploadFile", new UploadFileDTO().setSuccess(false)
                                                                                            .setErrorInfo(e.getLeft()));
                                    }else {
                                        log.info("RIGHT: {}", e.get());
                                        model.addAttribute("uploadFile", new UploadFileDTO().setCount(e.get()));
                                    }
                                    model.addAttribute("userList", new ReactiveDataDriverContextVariable(userService.getAllValidData(), 10));
                                    model.addAttribute("user", new User());
                                }).thenReturn("layout/user");
    }


    @GetMapping("/user/nowLocation/{mac}")
    public Mono<String> findUserNowLocation(@PathVariable String mac, Model model) {

        // The model itself is also handed to the service. The record it emits goes into the model
        // as location, then its locationId fetches the Location whose image is added; if either
        // step finds nothing no view is produced, and a null image ends the stream with an error.
        return routerLocationService.getLastWithMacOrderByComingTimeDesc(model, mac)
                                    .flatMap(location -> {
                                        model.addAttribute("location", location);
                                        return locationService.getById(location.getLocationId())
                                                              .map(Location::getLocationImage);
                                    })
                                    .map(locationImage -> {
                                        model.addAttribute("locationImage", locationImage);
                                        return "layout/user-location";
                                    });
    }

    @ResponseBody @GetMapping("/api/user/userListInStation/{bleMac}")
    public Flux<User> findUserListInStationByBleMac(@PathVariable String bleMac) {
        // Returned as the response body; the path value is passed to the service unchanged.
        return userService.findUserListInStationByBleMac(bleMac);
    }

    @ResponseBody @GetMapping("/api/user/visiterListInStation/{bleMac}")
    public Flux<User> findVisiterListInStationByBleMac(@PathVariable String bleMac) {
        return userService.findVisiterListInStationByBleMac(bleMac);
    }
}

/*
 * Serves the timeline report: a GET builds the criteria form from all locations, and a POST
 * renders the report fragment for criteria sent as a request body. Unlike the heatmap report,
 * results are streamed into the template rather than awaited as one value.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.adapter.inbound;

import com.mivono.microservices.kanpod.workstation.dashboard.domain.report.ReportCriteriaDTO;
import com.mivono.microservices.kanpod.workstation.dashboard.service.LocationService;
import com.mivono.microservices.kanpod.workstation.dashboard.service.report.TimelineReportService;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.thymeleaf.spring5.context.webflux.ReactiveDataDriverContextVariable;

import reactor.core.publisher.Mono;

@Controller
@AllArgsConstructor
public class TimelineReportController {

    private final TimelineReportService reportService;

    private final LocationService locationService;

    @GetMapping("/timeline-report")
    public Mono<String> showTimelineReportPage(Model model) {
        // All locations are collected into one list before the view name is emitted, since the
        // criteria object holds them as a list.
        return locationService.getAll()
                              .collectList()
                              .map(locations -> {
                                  model.addAttribute("criteria", new ReportCriteriaDTO().setLocations(locations));
                                  return "layout/timeline-report/main";
                              });
    }

    @PostMapping("/timeline-report")
    public String showTimelineDetailPage(@RequestBody ReportCriteriaDTO dto, Model model) {
        // The handler returns the view name at once; the service's flux is read while Thymeleaf
        // renders, 10 elements per chunk.
        model.addAttribute("result", new ReactiveDataDriverContextVariable(reportService.getTimelineInfo(dto),
                                                                           10));
        return "layout/timeline-report/report :: report";
    }

}

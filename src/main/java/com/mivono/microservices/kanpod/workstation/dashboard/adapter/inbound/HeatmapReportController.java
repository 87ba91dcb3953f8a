/*
 * Renders the heatmap report screens: a GET builds the criteria form from every known location,
 * and a POST takes filled-in criteria as a request body, asks the heatmap service for one result
 * and renders it into a report fragment. Both handlers write to the Model only inside the reactive
 * pipeline, so the attributes exist only once the service emits.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.adapter.inbound;

import com.mivono.microservices.kanpod.workstation.dashboard.domain.report.ReportCriteriaDTO;
import com.mivono.microservices.kanpod.workstation.dashboard.service.LocationService;
import com.mivono.microservices.kanpod.workstation.dashboard.service.report.HeatmapReportService;

import lombok.AllArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

import reactor.core.publisher.Mono;

@Controller
@AllArgsConstructor
public class HeatmapReportController {
    private static final Logger log = LogManager.getLogger(HeatmapReportController.class);

    private final HeatmapReportService reportService;

    private final LocationService locationService;

    @GetMapping({"/heatmap-report" })
    public Mono<String> showHeatmapReportPage(Model model) {
        // collectList waits for the whole location stream, because the criteria object holds the
        // locations as one list; with no locations the list is empty but the page still renders.
        return locationService.getAll()
                              .collectList()
                              .map(locations -> {
                                  model.addAttribute("criteria", new ReportCriteriaDTO().setLocations(locations));
                                  return "layout/heatmap-report/main";
                              });
    }

    @PostMapping({"/heatmap-report" })
    public Mono<String> showHeatmapDetailPage(@RequestBody ReportCriteriaDTO dto, Model model) {
        log.info(dto.toString());
        return reportService.getHeatmapInfo(dto)
                            .map(result -> {
                                model.addAttribute("result", result);
                                return "layout/heatmap-report/report :: report";
                            });
    }

}

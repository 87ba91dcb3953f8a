/*
 * Serves the user report: a GET returns the criteria page with no model data, and two POSTs take
 * criteria as a request body and render report fragments, one plain and one grouped by day.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.adapter.inbound;

import com.mivono.microservices.kanpod.workstation.dashboard.domain.report.ReportCriteriaDTO;
import com.mivono.microservices.kanpod.workstation.dashboard.service.report.UserReportService;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.thymeleaf.spring5.context.webflux.ReactiveDataDriverContextVariable;

@Controller
@AllArgsConstructor
public class UserReportController {

    private final UserReportService reportService;

    @GetMapping("/user-report")
    public String showUserReportPage(Model model) {
        return "layout/user-report/main";
    }

    @PostMapping("/user-report")
    public String getUserReportInfo(@RequestBody ReportCriteriaDTO dto, Model model) {
        // The view name is returned at once and the result flux is consumed during rendering, 10
        // elements per chunk.
        model.addAttribute("result", new ReactiveDataDriverContextVariable(reportService.getUserReportInfo(dto), 10));
        return "layout/user-report/report :: report";
    }

    @PostMapping("/user-report-groupByDay")
    public String getUserReportInfoGroupByDay(@RequestBody ReportCriteriaDTO dto, Model model) {
        // Same flow as getUserReportInfo, but with the day-grouped service call and a separate
        // report-day template.
        model.addAttribute("result", new ReactiveDataDriverContextVariable(reportService.getUserReportInfoGroupByDay(dto), 10));
        return "layout/user-report/report-day :: report";
    }
}

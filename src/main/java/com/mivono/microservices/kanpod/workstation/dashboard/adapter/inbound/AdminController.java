/*
 * Serves the admin page by returning the layout/admin template name for a GET on /admin.
 */
package com.mivono.microservices.kanpod.workstation.dashboard.adapter.inbound;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class AdminController {

    @GetMapping({"/admin"})
    public String showAdminPage() {
        return "layout/admin";
    }
}

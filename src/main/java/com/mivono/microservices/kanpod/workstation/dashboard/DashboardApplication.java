/*
 * Boots the dashboard as a Spring Boot application, scanning this package and its subpackages for
 * components.
 */
package com.mivono.microservices.kanpod.workstation.dashboard;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DashboardApplication {

	public static void main(String[] args) {
		SpringApplication.run(DashboardApplication.class, args);
	}
}

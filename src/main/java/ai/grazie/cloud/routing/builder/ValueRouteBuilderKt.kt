package ai.grazie.cloud.routing.builder

package ru.ixravik.delta.foiv.processing.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Асинхронная заявка Оболочки. Only the order id is read here; its state and result are read
 * from the order status map.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AsyncOrder {
    private Long id;
}

/*
 * Lists three states, from not downloaded through downloading to downloaded.
 */
package com.galtano.main.controller;

/**
 * Download state a book cell shows.
 */
public enum BookCellState {
	NotDownloaded, BeingDownloaded, Downloaded
}

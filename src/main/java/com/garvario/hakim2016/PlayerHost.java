package com.garvario.hakim2016;

/**
 * The owner of an ItemDetails.
 */
interface PlayerHost {
}

// Stand-in for TN's tspace ReservationAgent: hands out and resizes tspace reservations.
package com.wm.app.tn.tspace;

public class ReservationAgent {
    private static final ReservationAgent current = new ReservationAgent();

    public static ReservationAgent current() {
        return current;
    }

    public Reservation createReservation(int size) {
        return new Reservation(size);
    }

    public void resizeReservation(Reservation r, int size) {
        r.resize(size);
    }
}

/*
 * Runs AudioCacheService from the command line under Robolectric. It hands each command in the
 * "commands" property to a ServiceHost, prints each new AudioCache broadcast after every step, and
 * destroys the service at the end so its final broadcasts print too.
 */
package com.selvavel.doaa_elmayet;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start: mvn -q test -Dtest=AudioCacheStart -Dcommands="DOWNLOAD=http://... SAVE_CACHE=a.dat"
 * runs AudioCacheService under Robolectric with each command in order (START, DOWNLOAD=uri,
 * DELETE=uri, SAVE_CACHE=file, LOAD_CACHE=file) and prints each AudioCache broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {

    private ServiceHost host;
    private int printed;

    @Test
    public void run() {
        host = new ServiceHost();
        // Defaults to a single START. Commands are split on whitespace.
        for (String command : System.getProperty("commands", "START").trim().split("\\s+")) {
            // The limit of 2 keeps any "=" inside a URI in the value. A bare "START" gets "" as
            // its value.
            String[] parts = command.split("=", 2);
            host.command(parts[0], parts.length > 1? parts[1] : "");
            print();
        }
        host.destroy();
        print();
    }

    private void print() {
        List<Intent> broadcasts = host.broadcasts();
        // printed persists across calls, so each broadcast is printed exactly once.
        for (; printed < broadcasts.size(); printed++) {
            Intent intent = broadcasts.get(printed);
            // Only the text after the last dot is kept, so "...AudioCache.broadcast.LOADED" prints
            // as "LOADED"; extra keys are shortened the same way.
            StringBuilder line = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet()) {
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
    }
}

/*
 * Holds one player's event counts for the current one-second window, plus a list of their last ten
 * commands. The increment methods raise the counters until reset sets them back to zero, and the
 * command list is kept across resets.
 */
package com.telnotia.stress;

import java.util.ArrayList;
import java.util.List;

public class PlayerStressData {
    private int packetsPerSecond;
    private int commandsPerSecond;
    private int chatPerSecond;
    private List<String> recentCommands;
    
    public PlayerStressData() {
        this.recentCommands = new ArrayList<>();
    }
    
    public void incrementPackets() {
        packetsPerSecond++;
    }
    
    public void incrementCommands() {
        commandsPerSecond++;
    }
    
    public void incrementChat() {
        chatPerSecond++;
    }
    
    /**
     * New commands are added at the end and the oldest is removed from the front, so the list
     * never holds more than ten; the eleventh command pushes out the first.
     */
    public void addCommand(String command) {
        recentCommands.add(command);
        if (recentCommands.size() > 10) {
            recentCommands.remove(0);
        }
    }
    
    public void reset() {
        packetsPerSecond = 0;
        commandsPerSecond = 0;
        chatPerSecond = 0;
    }
    
    public int getPacketsPerSecond() {
        return packetsPerSecond;
    }
    
    public int getCommandsPerSecond() {
        return commandsPerSecond;
    }
    
    public int getChatPerSecond() {
        return chatPerSecond;
    }
    
    /**
     * The list returned is a copy, so callers cannot change the stored history.
     */
    public List<String> getRecentCommands() {
        return new ArrayList<>(recentCommands);
    }
}

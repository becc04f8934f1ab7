/*
 * Play-by-play repository that RealTimeData creates alongside the others.
 */
package im.arena.realtimedata.repository

class PlayByPlayRepository

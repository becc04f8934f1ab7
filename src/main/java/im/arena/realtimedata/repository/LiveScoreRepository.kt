/*
 * One of the repositories that RealTimeData creates and exposes.
 */
package im.arena.realtimedata.repository

class LiveScoreRepository

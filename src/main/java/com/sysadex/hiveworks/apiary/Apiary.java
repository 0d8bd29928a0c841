package com.sysadex.hiveworks.apiary;

import com.sysadex.hiveworks.hive.HivePos;

import java.util.UUID;

/**
 * A named cluster of a player's hives. Membership is implicit (geometry), not a stored list: a
 * hive belongs to the nearest qualifying owner apiary within the configured radius of this center.
 */
public record Apiary(UUID id, UUID owner, String name, HivePos center, long createdAt) {
}

/*
 * Expo record describing a domestic reply notice request; each field is filled from the same-named
 * key of the object passed in, and keeps its default when that key is absent.
 */
package com.telretor.localnotice

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class DomesticReplyNoticeRequest : Record {
  @Field var endpoint: String = ""
  @Field var accessToken: String = ""
  @Field var conversationId: String = ""
  @Field var turnId: String = ""
  @Field var mode: String = "notice"
  @Field var roleName: String = ""
  @Field var appName: String = ""
  @Field var message: String = ""
  @Field var messageChannelName: String = ""
  @Field var waitingChannelName: String = ""
  @Field var waitingTitle: String = ""
  @Field var stopLabel: String = ""
  /**
   * The avatarPath and soundPack fields stay null when not supplied, while the other text fields
   * fall back to empty text.
   */
  @Field var avatarPath: String? = null
  @Field var soundPack: String? = null
  @Field var soundPackName: String = ""
}

package com.cyvato.extreme

/** Consulta fresca do painel via MEC. */
internal suspend fun deviceFetch(mec: String): ApiResult = PanelApi.device(mec)

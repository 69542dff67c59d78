package com.gallaza.idenfysdk.core.models

/**
 * One instruction page: the raw video resource that shows it and its title and text.
 */
class InstructionModel(val video: Int, val instructionTitle: String, val instructionText: String)

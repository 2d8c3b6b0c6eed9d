/*
 * Stand-in: the empty source of the placeholder libraries (Configuration, CommandEmulator,
 * TargetAction, GenericAction, CropGAF, MergeGAF, WallMountGAF, CmdSubPP, AddImageGAF) that
 * CommandEmulator only copies on this platform.
 */

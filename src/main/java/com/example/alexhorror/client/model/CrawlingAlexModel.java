/*
 * Poses a PlayerModel for AlexEntity on each setup call: the parent animation runs first, then the
 * entity's scene pose decides which parts get fixed rotations. Only when no listed scene pose
 * applies and the entity is crawling does a cycle driven by ageInTicks override body, head, arms
 * and legs. Every branch that changes arm angles ends in copyArmLayers, so f_103375_ and f_103374_
 * follow the final values of f_102811_ and f_102812_; poseRightArm is the shared setter for
 * one-arm poses.
 */
package com.example.alexhorror.client.model;

import com.example.alexhorror.entity.AlexEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Player-shaped Alex rig with scripted scene poses and a crawling animation.
 */
public final class CrawlingAlexModel extends PlayerModel<AlexEntity> {

    /**
     * HOLD_X_ROT is the resting x rotation of the TELEKINESIS arm. COCKED_X_ROT is the x rotation
     * both arms take in ARMS_RAISED and the angle the telekinesis windup ends at.
     */
    private static final float HOLD_X_ROT = -2.09f;   // gentle raise
    private static final float COCKED_X_ROT = -2.85f; // arms up/ready
    /**
     * Fraction of f_102608_ spent winding up; the remaining 0.7 is the follow-through.
     */
    private static final float _SHAPE_WINDUP = 0.3f;

    public CrawlingAlexModel(ModelPart root) {
        super(root, true);
    }

    @Override
    public void m_6973_(AlexEntity entity, float limbSwing, float limbSwingAmount,
                      float ageInTicks, float netHeadYaw, float headPitch) {
        // The parent pose is computed first, and each case below overwrites only the parts it
        // names.
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        switch (entity.getScenePose()) {
            case ARMS_RAISED -> {
                this.f_102811_.f_104203_ = COCKED_X_ROT;
                this.f_102812_.f_104203_ = COCKED_X_ROT;
                this.f_102811_.f_104204_ = 0.0f;
                this.f_102812_.f_104204_ = 0.0f;
                this.f_102811_.f_104205_ = -0.45f;
                this.f_102812_.f_104205_ = 0.45f;
                copyArmLayers();
                return;
            }
            case OFFER -> {
                // Only f_102811_ moves here and in COBWEB_REACH; f_102812_ keeps the parent's
                // rotation.
                this.f_102811_.f_104203_ = -1.45f;
                this.f_102811_.f_104204_ = -0.1f;
                this.f_102811_.f_104205_ = 0.0f;
                copyArmLayers();
                return;
            }
            case COBWEB_REACH -> {
                this.f_102811_.f_104203_ = -1.25f;
                this.f_102811_.f_104204_ = 0.0f;
                this.f_102811_.f_104205_ = 0.0f;
                copyArmLayers();
                return;
            }
            case TELEKINESIS -> {
                // f_102608_ is read as progress: 0 or less holds, below 0.3 winds up, and beyond
                // that follows through. The sky render path sets it to 0, so there this case
                // always holds.
                float p = this.f_102608_;
                if (p <= 0.0f) {
                    poseRightArm(HOLD_X_ROT, 0.0f);
                } else if (p < _SHAPE_WINDUP) {
                    // t rescales windup progress to 0..1; for example, p = 0.15 gives t = 0.5
                    // between HOLD_X_ROT and COCKED_X_ROT.
                    float t = p / _SHAPE_WINDUP;
                    poseRightArm(Mth.m_14179_(t, HOLD_X_ROT, COCKED_X_ROT), 0.0f);
                } else {
                    // Progress past the windup is rescaled from 0.3..1 to 0..1 before m_14207_;
                    // for example, p = 0.65 gives (0.65 - 0.3) / 0.7 = 0.5. The target reads
                    // f_102808_'s angles, which super has already set.
                    float t = 1.0f - Mth.m_14207_(1.0f - ((p - _SHAPE_WINDUP) / (1.0f - _SHAPE_WINDUP)));
                    poseRightArm(
                            Mth.m_14179_(t, COCKED_X_ROT, (-1.5707964f) + this.f_102808_.f_104203_),
                            Mth.m_14179_(t, 0.0f, this.f_102808_.f_104204_));
                }
                copyArmLayers();
                return;
            }
            case THROWN -> {
                poseRightArm((-1.5707964f) + this.f_102808_.f_104203_, this.f_102808_.f_104204_);
                copyArmLayers();
                return;
            }
            default -> {
                // With no listed scene pose and no crawling, the parent pose stands unchanged.
                if (!entity.isCrawling()) {
                    return;
                }

                float cycle = ageInTicks * 0.55f;
                float armMovement = Mth.m_14031_(cycle) * 0.45f;
                // The legs run π out of phase with the arms, and the arms take +armMovement and
                // -armMovement around π so they alternate.
                float legMovement = Mth.m_14031_(cycle + (float) Math.PI) * 0.18f;

                this.f_102810_.f_104203_ = (float) Math.PI * 0.5f;
                this.f_102808_.f_104203_ = -0.35f + headPitch * ((float) Math.PI / 180f);
                this.f_102808_.f_104204_ = netHeadYaw * ((float) Math.PI / 180f);
                // This runs after f_102808_'s angles are final, because f_102808_ is its source.
                this.f_102809_.m_104315_(this.f_102808_);

                this.f_102811_.f_104203_ = (float) Math.PI + armMovement;
                this.f_102812_.f_104203_ = (float) Math.PI - armMovement;
                this.f_102813_.f_104203_ = legMovement;
                this.f_102814_.f_104203_ = -legMovement;
                this.f_102811_.f_104205_ = 0.08f;
                this.f_102812_.f_104205_ = -0.08f;
                copyArmLayers();
                // These copy from f_102813_, f_102814_ and f_102810_, so they must come after
                // those parts are set.
                this.f_103377_.m_104315_(this.f_102813_);
                this.f_103376_.m_104315_(this.f_102814_);
                this.f_103378_.m_104315_(this.f_102810_);
            }
        }
    }

    /**
     * Z rotation is zeroed on every call, so this arm never keeps the parent's z tilt.
     */
    private void poseRightArm(float xRot, float yRot) {
        this.f_102811_.f_104203_ = xRot;
        this.f_102811_.f_104204_ = yRot;
        this.f_102811_.f_104205_ = 0.0f;
    }

    private void copyArmLayers() {
        this.f_103375_.m_104315_(this.f_102811_);
        this.f_103374_.m_104315_(this.f_102812_);
    }
}
